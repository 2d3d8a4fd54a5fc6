/*
 * Exposes the slot list as a color-map flow; each collect call collects the source anew and passes
 * every list through a new NodeColorCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NodeColorFlow(private val source: Flow<List<ConnectionSlot>>) :
    Flow<Map<String, Int>> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        val source = source
        source.collect(NodeColorCollector(collector))
    }
}
