/*
 * One unread inbound channel message: its channel, receiving node and body, and whether it replies
 * to one of our own messages (0/1).
 */
package chat.ramble.db

data class UnreadInboundChannelRows(
    val channelId: String,
    val nodeId: String,
    val body: String,
    val replyToOwn: Long,
)
