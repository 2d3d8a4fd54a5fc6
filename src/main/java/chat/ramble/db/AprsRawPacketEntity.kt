/*
 * Links one stored tnc2 string and its timestamp to a messageId.
 */
package chat.ramble.db

data class AprsRawPacketEntity(
    val messageId: String,
    val tnc2: String,
    val timestampMs: Long,
)
