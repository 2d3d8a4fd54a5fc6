/*
 * Emits the nodeId of each incoming NodeSlotInfo, in arrival order and without filtering repeats.
 */
package chat.ramble.viewmodel

import chat.ramble.viewmodel.ChatViewModel.NodeSlotInfo

import kotlinx.coroutines.flow.FlowCollector

internal class NodeIdFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<NodeSlotInfo> {
    override suspend fun emit(value: NodeSlotInfo) {
        collector.emit(value.nodeId)
    }
}
