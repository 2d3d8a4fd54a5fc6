/*
 * One timestamped hop-count observation for a contact, optionally tied to network and node.
 */
package chat.ramble.domain.model

data class HopSample(
    val id: String,
    val contactId: String,
    val timestampMs: Long,
    val hops: Int,
    val networkId: String? = null,
    val nodeId: String? = null,
)
