/*
 * Folds each emitted batch of presence-ID rows into one map from contact ID to that contact's
 * network IDs, then forwards the map.
 */
package chat.ramble.persistence

import chat.ramble.db.SelectAllPresenceIds
import kotlinx.coroutines.flow.FlowCollector

/**
 * Group per-contact rows into a `Map<contactId, Set<networkId>>`.
 */
internal class NetworkIdsByContactIdCollector(
    private val collector: FlowCollector<Map<String, Set<String>>>,
) : FlowCollector<List<SelectAllPresenceIds>> {
    override suspend fun emit(value: List<SelectAllPresenceIds>) {
        val grouped = HashMap<String, MutableSet<String>>(value.size)
        // Rows (a,n1), (a,n2), (b,n1) give {a={n1,n2}, b={n1}}; repeated pairs collapse, and an
        // empty batch emits an empty map.
        value.forEach { row ->
            grouped.getOrPut(row.contactId) { mutableSetOf() }
                .add(row.networkId)
        }
        collector.emit(grouped.mapValues { it.value.toSet() })
    }
}
