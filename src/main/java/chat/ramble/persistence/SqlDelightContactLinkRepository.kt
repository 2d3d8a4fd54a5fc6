/*
 * Exposes a contact's linked contacts as a sorted flow that only emits on change, and reads every
 * link row as a contact-to-group map. It creates and removes links inside database transactions
 * and leaves the row writes to ContactLinkWrites.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.Contact
import chat.ramble.domain.repository.ContactLinkRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Contact-linking repository. Linked-contact reads are debounced after the first emission and deduplicated.
 */
class SqlDelightContactLinkRepository(private val db: RambleDatabase) : ContactLinkRepository {

    /**
     * Sorting by lowercased display name and then by id gives a fixed order even for equal names,
     * so the lists that distinctUntilChanged compares do not depend on the query's row order.
     */
    override fun observeLinkedContacts(contactId: String): Flow<List<Contact>> =
        db.contactLinkQueries.selectLinkedContacts(contactId)
            .asFlow()
            .debounceAfterFirst(500L)
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.map { it.toContact() }
                    .sortedWith(compareBy({ it.displayName.lowercase() }, { it.id }))
            }
            .distinctUntilChanged()

    /**
     * If a contact id appears in several rows, associate keeps the groupId from the last of them.
     */
    override suspend fun getGroups(): Map<String, String> =
        db.contactLinkQueries.selectAll().executeAsList().associate { it.contactId to it.groupId }

    override suspend fun link(contactId: String, otherId: String) {
        // Linking a contact to itself does nothing.
        if (contactId == otherId) return
        db.transaction {
            val contacts = db.contactQueries
            // Both contacts must exist; if either is missing, the transaction returns without
            // writing and the call quietly has no effect.
            if (contacts.selectById(contactId).executeAsOneOrNull() == null) return@transaction
            if (contacts.selectById(otherId).executeAsOneOrNull() == null) return@transaction
            ContactLinkWrites.linkInTxn(db, listOf(contactId, otherId), currentTimeMs())
        }
    }

    override suspend fun unlink(contactId: String) {
        db.transaction { ContactLinkWrites.unlinkInTxn(db, contactId) }
    }
}
