/*
 * Converts each nullable contact row emitted upstream into a domain contact and forwards it to the
 * wrapped collector.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.Contact

class SqlDelightContactRepositoryObserveByIdCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Contact?>) : kotlinx.coroutines.flow.FlowCollector<chat.ramble.db.ContactEntity?> {
    override suspend fun emit(value: chat.ramble.db.ContactEntity?) {
        // A null row is not dropped; it reaches the downstream collector as null.
        collector.emit(value?.toContact())
    }
}
