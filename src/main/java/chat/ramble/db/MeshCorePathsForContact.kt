/*
 * Holds one stored contact path as JSON node ids and a timestamp.
 */
package chat.ramble.db

public data class MeshCorePathsForContact(
  public val pathNodeIdsJson: String,
  public val timestampMs: Long,
)
