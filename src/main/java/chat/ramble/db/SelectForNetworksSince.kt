/*
 * Holds one row with contact, timestamp, direction and JSON path text, plus a nullable hex user
 * id, role, link SNR JSON and rxSnr.
 */
package chat.ramble.db

data class SelectForNetworksSince(
  val contactId: String,
  val hexUserId: String?,
  val role: String?,
  val timestampMs: Long,
  val direction: String,
  val pathJson: String,
  val linkSnrJson: String?,
  val rxSnr: Double?,
)
