package chat.ramble.db

/**
 * One observed neighbor adjacency edge within a network.
 */
data class NeighborEdgeEntity(
    val networkId: String,
    val fromHex: String,
    val toHex: String,
    val lastSeenMs: Long,
    val observationCount: Long,
    val snrMean: Double?,
    val snrCount: Long,
    val snrUpdatedMs: Long?,
)
