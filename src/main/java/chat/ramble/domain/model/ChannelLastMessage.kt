/*
 * Holds the latest message per channel: body, sender, direction, send state and timestamp.
 */
package chat.ramble.domain.model

data class ChannelLastMessage(
    val channelId: String,
    val body: String,
    val fromContactId: String,
    val isOutgoing: Boolean,
    val sendState: SendState,
    val timestampMs: Long,
)
