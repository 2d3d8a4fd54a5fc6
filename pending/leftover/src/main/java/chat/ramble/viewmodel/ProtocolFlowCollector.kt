/*
 * Passes each NodeSlotInfo's protocol straight through; emission suspends until the downstream
 * collector accepts it, so a slow consumer paces the upstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.ChatViewModel.NodeSlotInfo

import kotlinx.coroutines.flow.FlowCollector

internal class ProtocolFlowCollector(
    private val collector: FlowCollector<NodeProtocol>,
) : FlowCollector<NodeSlotInfo> {
    override suspend fun emit(value: NodeSlotInfo) {
        collector.emit(value.protocol)
    }
}
