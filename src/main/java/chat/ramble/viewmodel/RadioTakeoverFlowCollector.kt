/*
 * Maps each node emission to a flag that is true only when the node is non-null, uses the one
 * protocol tested here, and has not yet acknowledged radio takeover.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
internal class RadioTakeoverFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Node?> {
    override suspend fun emit(value: Node?) {
        val node = value
        downstream.emit(
            node != null &&
                node.protocol == NodeProtocol.MESHTASTIC &&
                !node.radioTakeoverAcknowledged,
        )
    }
}
