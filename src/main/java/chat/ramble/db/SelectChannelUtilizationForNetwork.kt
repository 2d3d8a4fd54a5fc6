/*
 * Holds one row giving a contact's channel utilization at a millisecond timestamp.
 */
package chat.ramble.db

data class SelectChannelUtilizationForNetwork(
  val contactId: String,
  val timestampMs: Long,
  val channelUtilization: Double,
)
