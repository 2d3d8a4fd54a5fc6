/*
 * Filters a contact list by a search text typed into the contacts and nodes panes.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

/**
 * The contacts whose name, short name or id contains the trimmed [query], ignoring case, in their
 * given order; a blank query returns the list as it is.
 */
fun searchContacts(contacts: List<Contact>, query: String): List<Contact> {
    val q = query.trim()
    if (q.isEmpty()) return contacts
    return contacts.filter { c ->
        c.displayName.contains(q, ignoreCase = true) ||
            c.shortName?.contains(q, ignoreCase = true) == true ||
            c.id.contains(q, ignoreCase = true)
    }
}
