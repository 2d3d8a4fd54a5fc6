/*
 * Pairs a channel with its number of unread inbound messages.
 */
package chat.ramble.db

data class UnreadCountByChannel(
    val channelId: String,
    val cnt: Long,
)
