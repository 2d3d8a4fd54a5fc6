/*
 * Turns each slot list into the set of its nodes' hex IDs, whatever the connection state.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectedHexIdsFlow(
    private val source: Flow<List<ConnectionSlot>>,
) : Flow<Set<String>> { // lowercase hexIds
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Empty IDs are skipped and the rest lowercased, so IDs differing only by case collapse
        // into one entry, and an empty slot list yields an empty set.
        source.collect { slots ->
            collector.emit(slots.mapNotNull { it.node?.hexId?.takeIf { h -> h.isNotEmpty() }?.lowercase() }.toSet())
        }
    }
}
