/*
 * Wraps a flow of presence-row lists so collectors receive converted domain presence lists.
 * Conversion happens once per emission, and only while a collector is collecting.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.ContactNetworkPresence

class SqlDelightContactRepositoryForNetworkPresenceFlow(private val source: kotlinx.coroutines.flow.Flow<List<chat.ramble.db.ContactNetworkPresenceEntity>>) : kotlinx.coroutines.flow.Flow<List<ContactNetworkPresence>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<ContactNetworkPresence>>) {
        source.collect(SqlDelightContactRepositoryForNetworkPresenceCollector(collector))
    }
}
