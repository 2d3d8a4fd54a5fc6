/*
 * Turns each snapshot of all nodes into the ordered group of nodes that share a device with one
 * selected node.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filter the all-nodes flow down to the multinode siblings (same `deviceId`)
 * of the given node, sorted by slot uid. Emits an empty list when the node
 * is missing or is not a multinode.
 */
private class SiblingsForNodeFlow(
    private val source: Flow<List<Node>>,
    private val nodeId: String,
) : Flow<List<Node>> {
    override suspend fun collect(collector: FlowCollector<List<Node>>) {
        source.collect { nodes ->
            val selected = nodes.firstOrNull { it.id == nodeId }
            // params stays null both when the node is absent and when its params are not
            // multinode.
            val params = selected?.connectionParams as? ConnectionParams.MultiNode
            val out = if (params == null) {
                emptyList()
            } else {
                // The group includes the selected node itself; for example, with A (device 1, slot
                // 2), B (device 1, slot 1) and C (device 2), selecting A gives [B, A].
                nodes.filter { (it.connectionParams as? ConnectionParams.MultiNode)?.deviceId == params.deviceId }
                    .sortedBy { n -> (n.connectionParams as ConnectionParams.MultiNode).slotUid }
            }
            // The collector gets one list per source snapshot, even when that list is unchanged.
            collector.emit(out)
        }
    }
}
