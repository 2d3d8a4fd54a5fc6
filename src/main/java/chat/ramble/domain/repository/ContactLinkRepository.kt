/*
 * Groups contacts into link groups and exposes each contact's linked peers and the
 * contact-to-group map.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.Contact
import kotlinx.coroutines.flow.Flow

/**
 * getGroups keys only linked contacts, so a contact missing from the map belongs to no group.
 */
interface ContactLinkRepository {
    /** Observes the contacts linked to [contactId]. */
    fun observeLinkedContacts(contactId: String): Flow<List<Contact>>

    /** Links [contactId] and [otherId] into the same group. */
    suspend fun link(contactId: String, otherId: String)

    /** Removes [contactId] from its link group. */
    suspend fun unlink(contactId: String)

    /**
     * Returns a map of { contactId → groupId } for linked contacts.
     */
    suspend fun getGroups(): Map<String, String>
}
