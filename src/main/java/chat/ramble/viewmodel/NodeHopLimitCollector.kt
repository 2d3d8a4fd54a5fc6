/*
 * Forwards each node slot's Meshtastic hop limit unchanged, null included, once per upstream
 * value.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class NodeHopLimitCollector(private val downstream: FlowCollector<Int?>) :
    FlowCollector<ChatViewModel.NodeSlotInfo> {
    override suspend fun emit(value: ChatViewModel.NodeSlotInfo) {
        downstream.emit(value.meshtasticHopLimit)
    }
}
