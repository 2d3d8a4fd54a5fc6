package chat.ramble.backup

import kotlinx.serialization.Serializable

/**
 * Backup record of a contact's presence and routing observations, keyed by [networkId].
 * Every field except [networkId] is optional when decoding and falls back to its default.
 */
@Serializable
data class ContactPresenceBackup(
    val networkId: String,
    val lastNodeId: String? = null,
    val lastSeenMs: Long = 0,
    val hops: Long? = null,
    val recentHops: String = "",
    val recentSnr: String = "",
    val recentChannelUtilization: String = "",
    val outboundPath: String = "",
    val outboundPathHashMode: Long = 0,
    val inboundPath: String = "",
    val inboundPathUpdatedMs: Long? = null,
    val directPacketCount: Long = 0,
    val indirectPacketCount: Long = 0,
    val directRssiEwma: Double? = null,
    val neighborConfirmedMs: Long? = null,
)
