/*
 * Private value record bundling sender contact id, content, millisecond timestamp and an optional
 * reply id.
 */
package chat.ramble.android.ui.screen

private data class ActivityItemData(
    val fromContactId: String,
    val content: String,
    val timestampMs: Long,
    val replyId: String?,
)
