/*
 * Tags every sample list from the source with a fixed contact id so that lists from several
 * contacts can be merged into a map.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PositionSample
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PinnedStacksPairFlow(
    private val source: Flow<List<PositionSample>>,
    private val id: String,
) : Flow<Pair<String, List<PositionSample>>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, List<PositionSample>>>) {
        source.collect { samples -> collector.emit(id to samples) }
    }
}
