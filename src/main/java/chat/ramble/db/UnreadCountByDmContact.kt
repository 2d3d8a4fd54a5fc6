/*
 * Pairs a DM contact with its number of unread inbound messages.
 */
package chat.ramble.db

data class UnreadCountByDmContact(
    val dmContactId: String,
    val cnt: Long,
)
