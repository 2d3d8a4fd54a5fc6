/*
 * Maps each node slot to its Meshtastic hop limit by collecting the upstream through
 * NodeHopLimitCollector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeHopLimitFlow(private val upstream: Flow<ChatViewModel.NodeSlotInfo>) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(NodeHopLimitCollector(collector))
    }
}
