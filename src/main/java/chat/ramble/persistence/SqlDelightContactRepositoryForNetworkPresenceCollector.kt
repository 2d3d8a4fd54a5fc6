/*
 * Maps each emitted list of presence rows to domain presence values, keeping order, length and
 * duplicates, and forwards the resulting list.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.ContactNetworkPresence

class SqlDelightContactRepositoryForNetworkPresenceCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<List<ContactNetworkPresence>>) : kotlinx.coroutines.flow.FlowCollector<List<chat.ramble.db.ContactNetworkPresenceEntity>> {
    override suspend fun emit(value: List<chat.ramble.db.ContactNetworkPresenceEntity>) {
        collector.emit(value.map { it.toPresence() })
    }
}
