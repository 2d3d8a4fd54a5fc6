package chat.ramble.domain.model

/** One unread incoming channel message, with what is needed to tell whether it concerns us. */
data class UnreadChannelRow(
    val channelId: String,
    val nodeId: String,
    val body: String,
    val replyToOwn: Boolean,
)
