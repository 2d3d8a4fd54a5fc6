/*
 * Finds our own contact by exact id match; a null id returns null at once, and with duplicate ids
 * the first in list order wins.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

// Find the own contact for [selfId] in the contacts list, or null.
private suspend fun findSelfContact(selfId: String?, contacts: List<Contact>): Contact? {
    if (selfId == null) return null
    return contacts.find { it.id == selfId }
}
