/*
 * Holds one waypoint row, with nullable fields for optional values and a Long soft-delete flag.
 */
package chat.ramble.db

data class WaypointEntity(
  val id: String,
  val networkId: String,
  val protocol: String,
  val name: String,
  val description: String?,
  val latitude: Double,
  val longitude: Double,
  val icon: String?,
  val ownerContactId: String?,
  val expiresMs: Long?,
  val lockedToContactId: String?,
  val isDeleted: Long,
  val updatedMs: Long,
)
