/*
 * Value record bundling sender contact id, content, millisecond timestamp and an optional
 * message id (a reply's own id; null for a reaction).
 */
package chat.ramble.android.ui.screen

internal data class ActivityItemData(
    val fromContactId: String,
    val content: String,
    val timestampMs: Long,
    val id: String?,
)
