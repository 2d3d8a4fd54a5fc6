/*
 * Records one observed neighbor: which directions it carries traffic, when it was last seen, how
 * often it was seen, and the SNR for each direction.
 */
package chat.ramble.domain.relay

data class PathFlowNeighbor(
    val key: String,
    val displayHex: String,
    val towardContact: Boolean,
    val fromContact: Boolean,
    val lastSeenMs: Long,
    val observationCount: Int = 0,
    val snrTowardContactDb: Float? = null,
    val snrFromContactDb: Float? = null,
)
