/*
 * Picks, from each emitted list of connection slots, the agent node for one network and emits its
 * id downstream. Every list is evaluated afresh, so repeated identical ids are emitted again.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

class RelayHistoryTestNodeIdCollector<T>(
    private val downstream: FlowCollector<String?>,
    private val networkId: String
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val slots = value as List<ConnectionSlot>
        // Only a connected slot on the selected network running Meshtastic or MeshCore counts.
        val agent = slots.sortedBy { it.index }.firstOrNull { slot ->
            val node = slot.node ?: return@firstOrNull false
            // Sorting by index first means the lowest-index match wins whatever the list order.
            // Slots without a node are skipped, and the network id comes from the node's network
            // object, falling back to its own networkId.
            slot.state is ConnectionState.Connected &&
                (node.network?.id ?: node.networkId) == networkId &&
                (node.protocol == NodeProtocol.MESHTASTIC || node.protocol == NodeProtocol.MESHCORE)
        }
        // No qualifying slot, including an empty list, emits null.
        downstream.emit(agent?.node?.id)
    }
}
