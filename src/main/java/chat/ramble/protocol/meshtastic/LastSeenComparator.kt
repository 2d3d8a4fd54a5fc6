/*
 * Sorts contacts oldest-seen first; equal lastSeenMs values compare as 0, so a stable sort keeps
 * their input order.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.domain.model.Contact

/**
 * Orders contacts by [Contact.lastSeenMs], ascending (oldest first).
 */
internal class LastSeenComparator : Comparator<Contact> {
    override fun compare(
        o1: Contact,
        o2: Contact,
    ): Int = compareValuesBy(o1, o2) { it.lastSeenMs }
}
