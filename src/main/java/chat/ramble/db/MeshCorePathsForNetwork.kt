/*
 * Pairs a network path's JSON node-id list with its timestamp.
 */
package chat.ramble.db

public data class MeshCorePathsForNetwork(
  public val pathNodeIdsJson: String,
  public val timestampMs: Long,
)
