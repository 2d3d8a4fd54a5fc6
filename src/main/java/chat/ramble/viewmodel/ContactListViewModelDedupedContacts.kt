/*
 * Passes the contacts and their per-contact network presence to dedupeByHexUserId unchanged.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.dedupeByHexUserId
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence

fun dedupedContacts(
    contacts: List<Contact>,
    byContact: Map<String, ContactNetworkPresence>,
): List<Contact> = dedupeByHexUserId(contacts, byContact)
