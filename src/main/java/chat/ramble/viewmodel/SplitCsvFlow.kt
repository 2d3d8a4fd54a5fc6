/*
 * Maps a stream of nullable comma-separated strings to token lists by handing each value to
 * SplitCsvCollector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SplitCsvFlow(
    private val source: Flow<String?>,
) : Flow<List<String>?> {
    override suspend fun collect(collector: FlowCollector<List<String>?>) {
        source.collect(SplitCsvCollector(collector))
    }
}
