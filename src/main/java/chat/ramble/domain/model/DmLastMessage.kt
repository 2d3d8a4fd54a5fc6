package chat.ramble.domain.model

/** Last DM message for one contact. */
data class DmLastMessage(
    val contactId: String,
    val isOutgoing: Boolean,
    val sendState: SendState,
    val hops: Int?,
    val timestampMs: Long,
)
