/*
 * Carries one channel's latest message as a flat row for preview display.
 */
package chat.ramble.db

data class LastMessagePreviewByChannel(
    val channelId: String,
    val body: String,
    val fromContactId: String,
    val isOutgoing: Long,
    val sendState: String,
    val timestampMs: Long,
)
