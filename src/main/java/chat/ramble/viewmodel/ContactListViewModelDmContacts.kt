/*
 * Turns the DM ordering keys into contact rows, keeping key order and falling back to placeholders
 * built from orphan threads.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.OrphanDmThread
import chat.ramble.domain.model.toPlaceholderContact

// Combine the DM ordering keys with the contact rows and the orphan-thread
// rows, then resolve each key against either side of that pair. A key with a
// contact row resolves to that contact; otherwise a placeholder contact is
// built from the orphan row. Keys with neither are dropped.
internal fun dmContacts(
    dmContactIds: List<String>,
    contacts: List<Contact>,
    orphans: List<OrphanDmThread>,
): List<Contact> {
    // When ids repeat, associateBy keeps the last row.
    val byId = contacts.associateBy { it.id }
    val orphanById = orphans.associateBy { it.contactId }
    // Repeated keys produce repeated rows.
    return dmContactIds.mapNotNull { id ->
        byId[id] ?: orphanById[id]?.toPlaceholderContact()
    }
}
