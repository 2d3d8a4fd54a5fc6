package chat.ramble.domain.model

/** An emoji reaction from a contact to a message. */
data class Reaction(
    val messageId: String,
    val fromContactId: String,
    val emoji: String,
    val timestampMs: Long,
    val sendState: SendState = SendState.NONE,
)
