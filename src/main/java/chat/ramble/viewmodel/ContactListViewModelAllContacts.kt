package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

// Contacts with no DM thread yet. [dmContactIds], the set of DM keys already
// rendered above, is excluded by comparing against the lowercased hex user id.
fun allContacts(
    contacts: List<Contact>,
    dmContactIds: Set<String>,
): List<Contact> =
    contacts.filter { it.hexUserId.lowercase() !in dmContactIds }
