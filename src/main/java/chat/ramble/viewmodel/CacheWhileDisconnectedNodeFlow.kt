/*
 * Provides a flow that starts its own upstream collection for each collector and emits the
 * matching node for every slot list.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The node with id [nodeId] from the upstream slots, or null if no slot holds it. */
class CacheWhileDisconnectedNodeFlow(
    private val upstream: Flow<List<ConnectionSlot>>,
    private val nodeId: String,
) : Flow<Node?> {
    override suspend fun collect(collector: FlowCollector<Node?>) {
        // Emits once for every upstream list, even when the node is unchanged; if several slots
        // hold the id, the first one wins.
        upstream.collect(CacheWhileDisconnectedNodeCollector<List<ConnectionSlot>>(
            collector,
            nodeId
        ))
    }
}
