/*
 * Wraps a flow of nullable contact rows so collectors receive domain contacts, converting each row
 * as it arrives.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.Contact

class SqlDelightContactRepositoryObserveByIdFlow(private val source: kotlinx.coroutines.flow.Flow<chat.ramble.db.ContactEntity?>) : kotlinx.coroutines.flow.Flow<Contact?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Contact?>) {
        // Each collect builds a fresh converting collector, and no work runs until a downstream
        // collector subscribes.
        source.collect(SqlDelightContactRepositoryObserveByIdCollector(collector))
    }
}
