/*
 * One directed link from fromHex to toHex, with optional SNR statistics.
 */
package chat.ramble.db.neighborEdge

data class SelectForNetwork(
    val fromHex: String,
    val toHex: String,
    val lastSeenMs: Long,
    val observationCount: Long,
    val snrMean: Double?,
    val snrCount: Long,
    val snrUpdatedMs: Long?,
)
