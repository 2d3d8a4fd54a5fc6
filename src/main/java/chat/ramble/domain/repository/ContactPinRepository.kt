/*
 * Stores per-contact conversation pins by type, with a hidden timestamp per conversation key.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.ContactPin
import chat.ramble.domain.model.PinType
import kotlinx.coroutines.flow.Flow

/**
 * setPins replaces one pin type as a whole set, so passing an empty set clears that type for the
 * contact.
 */
interface ContactPinRepository {
    /** All pins for the contact. */
    fun observeForContact(contactId: String): Flow<List<ContactPin>>

    /**
     * Replace the contact's [type] pin set with exactly [conversationKeys]
     * (other pin types untouched).
     */
    suspend fun setPins(contactId: String, type: PinType, conversationKeys: Set<String>)

    /**
     * Set or clear the hidden timestamp for [conversationKey] on [contactId].
     */
    suspend fun setHidden(contactId: String, conversationKey: String, hiddenAtMs: Long?)

    /**
     * All pins across every contact.
     */
    fun observeAll(): Flow<List<ContactPin>>
}
