package chat.ramble.domain.model

/**
 * One neighbour-graph edge: "[fromHex] has heard [toHex]."
 */
public data class NeighborEdge(
  val fromHex: String,
  val toHex: String,
  /** Last time this edge was observed. */
  val lastSeenMs: Long,
  /** How many observations merged into this edge. */
  val observationCount: Int,
  /** Exponentially weighted moving average of the SNR samples, or null if none was seen. */
  val snrMean: Float?,
  /** Number of SNR-bearing observations folded into [snrMean]. */
  val snrCount: Int,
  /** Time of the latest SNR sample folded into [snrMean]. */
  val snrUpdatedMs: Long?,
)
