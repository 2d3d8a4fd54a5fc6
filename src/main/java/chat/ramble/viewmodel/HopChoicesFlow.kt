/*
 * Turns a stream of optional hop limits into lists of selectable hop counts through
 * HopChoicesCollector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HopChoicesFlow(private val upstream: Flow<Int?>) : Flow<List<Int>> {
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        upstream.collect(HopChoicesCollector(collector))
    }
}
