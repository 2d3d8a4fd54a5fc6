/*
 * Holds one contact's presence record on one network: the last node and sighting time, hop and
 * signal history, outbound and inbound paths, and packet counts with their direct/indirect split.
 */
package chat.ramble.db

/**
 * As a data class it compares by value across all fields, and each nullable field may hold null.
 */
data class ContactNetworkPresenceEntity(
  val contactId: String,
  val networkId: String,
  val lastNodeId: String?,
  val lastSeenMs: Long,
  val hops: Long?,
  val recentHops: String,
  val recentSnr: String,
  val recentChannelUtilization: String,
  val outboundPath: String,
  val outboundPathHashMode: Long,
  val inboundPath: String,
  val inboundPathUpdatedMs: Long?,
  val directPacketCount: Long,
  val indirectPacketCount: Long,
  val directRssiEwma: Double?,
  val neighborConfirmedMs: Long?,
)
