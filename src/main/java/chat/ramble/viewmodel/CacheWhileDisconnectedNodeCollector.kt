/*
 * Maps each list of connection slots to the node with a given id and passes it downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector

class CacheWhileDisconnectedNodeCollector<T>(
    private val downstream: FlowCollector<Node?>,
    private val nodeId: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Takes the first slot whose node id matches, or null when no slot matches.
        downstream.emit((value as List<ConnectionSlot>).firstOrNull { it.node?.id == nodeId }?.node)
    }
}
