/*
 * Passes a node's id downstream only when its protocol is MESHCORE. Any other protocol yields
 * null, so every upstream value still produces exactly one emission.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.ChatViewModel.NodeSlotInfo
import kotlinx.coroutines.flow.FlowCollector

internal class MeshcoreNodeIdCollector(
    private val collector: FlowCollector<String?>
): FlowCollector<NodeSlotInfo> {
    override suspend fun emit(value: NodeSlotInfo) {
            val protocol = value.protocol
            collector.emit(if (protocol == NodeProtocol.MESHCORE) value.nodeId else null)
    }
}
