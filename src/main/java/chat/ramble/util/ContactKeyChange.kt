package chat.ramble.util

import chat.ramble.domain.model.Contact

/**
 * A peer is identified by `protocol` + `hexUserId`. This finds another contact row for the same
 * peer that holds a different public key.
 */
object ContactKeyChange {

    /**
     * The other contact that already owns [linked]'s `hexUserId` under [Contact.protocol] with a
     * *different* public key — or null if [linked] is keyless, or there is no such row.
     */
    fun conflicting(linked: Contact, contacts: List<Contact>): Contact? {
        val key = linked.publicKey ?: return null
        if (key.isEmpty()) return null
        // Provisional contacts are left out of the comparison.
        return contacts
            .filter { it.id != linked.id }
            .filter { it.protocol == linked.protocol && it.hexUserId.equals(linked.hexUserId, ignoreCase = true) }
            .filterNot { Contact.isProvisionalId(it.id) }
            .filter { it.publicKey?.let { other -> other.isNotEmpty() && !other.contentEquals(key) } == true }
            // Most recent sighting wins, not list order.
            .maxByOrNull { it.lastSeenMs }
    }
}
