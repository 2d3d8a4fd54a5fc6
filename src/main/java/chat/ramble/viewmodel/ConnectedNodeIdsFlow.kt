/*
 * Maps each upstream list of connection slots to the IDs of nodes that are connected and not
 * syncing, emitting one list per upstream list.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.ConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectedNodeIdsFlow(
    private val source: Flow<List<ConnectionSlot>>
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect { slots ->
            val connectedNodes = slots.filter { it.state is ConnectionState.Connected && !it.isSyncing }
            // Slots without a node are dropped, duplicate IDs are kept, and the order follows the
            // slot list.
            val connectedIds = connectedNodes.mapNotNull { slot -> slot.node?.id }
            collector.emit(connectedIds)
        }
    }
}
