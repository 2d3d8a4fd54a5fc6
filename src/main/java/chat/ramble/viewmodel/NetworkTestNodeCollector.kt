/*
 * From each list of connection slots, emits the node whose id matches the model's nodeId, or null
 * when no slot holds that node.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkTestNodeCollector(
    private val collector: FlowCollector<Node?>,
    private val model: NetworkTestViewModel,
) : FlowCollector<List<ConnectionSlot>> {
    override suspend fun emit(value: List<ConnectionSlot>) {
        collector.emit(
            value.firstOrNull { it.node?.id == model.nodeId }?.node,
        )
    }
}
