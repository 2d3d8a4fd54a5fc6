/*
 * One hop-count sample for a contact, with the receiving network and node when known.
 */
package chat.ramble.db

data class HopSampleEntity(
    val id: String,
    val contactId: String,
    val timestampMs: Long,
    val hops: Long,
    val networkId: String?,
    val nodeId: String?,
)
