/*
 * Narrows all stored contacts to MeshCore non-companion nodes. It matches a normalised query by
 * hex id prefix or name substring, then ranks and caps the matches.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol

/**
 * Text-search for repeaters matching a user query. Matches the query
 * against the repeater's long/short name and against the hex user id
 * (so the user can paste either "911c4a" or "0x911c4a").
 *
 * Only MeshCore contacts that are not companions and have a hex user id
 * of at least 4 characters are considered. Hex-prefix matches come
 * first, then the most recently seen; at most 50 results are returned.
 */
internal class SearchTraceRepeatersAction(
    private val query: String,
    private val model: ContactDetailViewModel,
) {
    suspend operator fun invoke(): List<Contact> {
        // Accept a "0x..." prefixed paste. The query is lowercased; the
        // hex id prefix check is case-sensitive, the name check is not.
        val needle = query.trim().lowercase().removePrefix("0x")
        // A blank query, or one that is only "0x", returns nothing rather than matching every
        // contact, because every id starts with an empty prefix.
        if (needle.isEmpty()) return emptyList()
        // Loads the full contact list on every call; all filtering and sorting happen in memory.
        val all = model.contactRepository.getAll()
        // Example: the query " 0X91C " becomes "91c". A contact with id "91c4a2" sorts above one
        // whose name merely contains "91c", and ties go to the larger lastSeenMs.
        return all
            .filter { c ->
                c.protocol == NodeProtocol.MESHCORE &&
                    c.role != ContactRole.COMPANION &&
                    c.hexUserId.length >= 4
            }.filter { c ->
                c.hexUserId.startsWith(needle) ||
                    listOfNotNull(c.longName, c.shortName).any { label ->
                        label.contains(needle, ignoreCase = true)
                    }
            }.sortedWith(
                compareByDescending<Contact> { it.hexUserId.startsWith(needle) }
                    .thenByDescending { it.lastSeenMs },
            ).take(50)
    }
}
