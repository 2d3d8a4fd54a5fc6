/*
 * Projects a node-slot stream to node IDs by wrapping each collector in NodeIdFlowCollector; every
 * upstream value produces exactly one ID.
 */
package chat.ramble.viewmodel

import chat.ramble.viewmodel.ChatViewModel.NodeSlotInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NodeIdFlow(
    private val source: Flow<NodeSlotInfo>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(NodeIdFlowCollector(collector))
    }
}
