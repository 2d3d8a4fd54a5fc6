/*
 * Totals a link's traffic over a time window; the SNR counts below are recomputed from snr on
 * every read.
 */
package chat.ramble.domain.relay

/** Historic traffic on the inspected link between [sinceMs] and [untilMs]. */
data class PathLinkHistory(
    val sinceMs: Long,
    val untilMs: Long,
    val forwardPackets: Int,
    val backwardPackets: Int,
    val nodeCount: Int,
    /** SNR readings, forward and backward. */
    val snr: List<PathLinkSnrPoint>,
    /** Per-day counters. */
    val days: List<PathLinkDay>,
) {
    /**
     * Only the packet counts decide emptiness, so SNR readings or days without packets still count
     * as empty.
     */
    val isEmpty: Boolean get() = forwardPackets == 0 && backwardPackets == 0
    /** Count of the forward readings. */
    val forwardSnrCount: Int get() = snr.count { it.forward }
    /** Count of the backward readings. */
    val backwardSnrCount: Int get() = snr.count { !it.forward }
}
