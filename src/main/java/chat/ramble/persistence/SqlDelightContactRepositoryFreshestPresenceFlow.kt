/*
 * Presents a flow of presence-row lists as a flow of per-contact presence maps, sending each
 * emission through the map-building collector. Each collect starts its own upstream collection.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.ContactNetworkPresence

class SqlDelightContactRepositoryFreshestPresenceFlow(private val source: kotlinx.coroutines.flow.Flow<List<chat.ramble.db.ContactNetworkPresenceEntity>>) : kotlinx.coroutines.flow.Flow<Map<String, ContactNetworkPresence>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, ContactNetworkPresence>>) {
        source.collect(SqlDelightContactRepositoryFreshestPresenceCollector(collector))
    }
}
