/*
 * Exposes a flow of contact-row lists as a flow of id-keyed contact maps by routing every upstream
 * emission through the map-building collector.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.Contact

class SqlDelightContactRepositoryForNetworkContactsFlow(private val source: kotlinx.coroutines.flow.Flow<List<chat.ramble.db.ContactEntity>>) : kotlinx.coroutines.flow.Flow<Map<String, Contact>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, Contact>>) {
        source.collect(SqlDelightContactRepositoryForNetworkContactsCollector(collector))
    }
}
