/*
 * Turns each emitted list of contact rows into a map from contact id to domain contact, then
 * forwards that map downstream.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.Contact

class SqlDelightContactRepositoryForNetworkContactsCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Map<String, Contact>>) : kotlinx.coroutines.flow.FlowCollector<List<chat.ramble.db.ContactEntity>> {
    override suspend fun emit(value: List<chat.ramble.db.ContactEntity>) {
        // The linked map keeps first-seen order, and a later row with the same id replaces the
        // earlier one; rows for ids x, y, x give x (second row), then y.
        val map = linkedMapOf<String, Contact>()
        value.forEach { entity ->
            map[entity.id] = entity.toContact()
        }
        collector.emit(map)
    }
}
