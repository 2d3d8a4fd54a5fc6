/*
 * Collapses each emitted list of presence rows into a map from contact id to a single presence,
 * then forwards the map.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.ContactNetworkPresence

class SqlDelightContactRepositoryFreshestPresenceCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Map<String, ContactNetworkPresence>>) : kotlinx.coroutines.flow.FlowCollector<List<chat.ramble.db.ContactNetworkPresenceEntity>> {
    override suspend fun emit(value: List<chat.ramble.db.ContactNetworkPresenceEntity>) {
        // For a repeated contact, the later row overwrites the earlier one but keeps its
        // first-seen slot; rows for c, d, c leave c holding the third row.
        val map = linkedMapOf<String, ContactNetworkPresence>()
        value.forEach { entity ->
            map[entity.contactId] = entity.toPresence()
        }
        collector.emit(map)
    }
}
