/*
 * Joins an id-keyed contact map with a presence list, pairing each presence row with its matching
 * contact.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ContactWithPresence

@Suppress("FunctionMinLength")
internal class SqlDelightContactRepositoryForNetworkCombine {
    /**
     * Output follows presence order. Rows whose contactId has no contact are dropped, so a contact
     * with two presence rows appears twice and one with none never appears.
     */
    suspend operator fun invoke(
        contacts: Map<String, Contact>,
        presence: List<ContactNetworkPresence>,
    ): List<ContactWithPresence> =
        presence.mapNotNull { presenceRow ->
            contacts[presenceRow.contactId]?.let { contact ->
                ContactWithPresence(contact = contact, presence = presenceRow)
            }
        }
}
