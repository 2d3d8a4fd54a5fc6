/*
 * Keeps running RSSI and SNR statistics for one relay byte next to one node as an immutable row,
 * and flags rows whose RSSI spread is wide. Callers pass the stored row's count and stats plus one
 * packet's optional RSSI and SNR to the companion's fold. fold returns a FoldResult with the next
 * values, and the caller builds the next row, including identity fields and updatedMs. rssiStdDev
 * and isMultimodal read only stored fields, so they change only when a new row is built.
 */
package chat.ramble.domain.model

import kotlin.math.sqrt

/**
 * Rolling stats for one relay byte observed adjacent to a specific node.
 */
data class RelayByteFingerprint(
    val networkId: String,
    /** The node whose adjacency we're tracking (receiver's view). */
    val nodeId: String,
    /** The relay byte this row tracks. */
    val relayByte: String,
    /** Number of packets observed adjacent to this relay byte. */
    val sampleCount: Long,
    /** Null until first packet has RSSI. */
    val rssiMean: Double?,
    /** EMA variance of RSSI. stdDev = sqrt(rssiVar). */
    val rssiVar: Double,
    /** Null until first packet has SNR. */
    val snrMean: Double?,
    /** Last update timestamp, milliseconds since epoch. */
    val updatedMs: Long,
) {
    /**
     * Constants shared by fold and by the derived properties; a larger ALPHA weighs newer packets
     * more heavily.
     */
    companion object {
        /** EMA alpha. */
        const val ALPHA: Double = 0.25
        /** Minimum samples before the multimodal check applies. */
        const val MIN_SAMPLES_FOR_CONFIDENCE: Long = 5L
        /** stdDev threshold above which the cluster is treated as multi-modal. */
        const val MULTIMODAL_RSSI_STDDEV_DB: Double = 12.0

        /**
         * Pure EMA combine of the previous stats with one new packet.
         *
         * Inputs:
         *  - [prevCount] — previous [sampleCount]
         *  - [prevRssiMean] / [prevRssiVar] / [prevSnrMean] — previous stored stats,
         *    null means on the first observation
         *  - [rssi] / [snr] — null means the packet didn't carry that metric;
         *    we keep the previous value as-is.
         */
        fun fold(
            prevCount: Long,
            prevRssiMean: Double?,
            prevRssiVar: Double,
            prevSnrMean: Double?,
            rssi: Int?,
            snr: Float?,
        ): FoldResult {
            // A packet without RSSI leaves both mean and variance untouched, even though the count
            // still rises below.
            val (newRssiMean, newRssiVar) = if (rssi == null) {
                Pair(prevRssiMean, prevRssiVar)
            } else {
                if (prevRssiMean == null) {
                    // First RSSI sample: mean = sample, variance = 0 (no spread yet).
                    Pair(rssi.toDouble(), 0.0)
                } else {
                    // Example: previous mean -80, variance 0 and sample -72 give delta 8, mean -78
                    // and variance 0.75 × (0 + 0.25 × 64) = 12.
                    val delta = rssi - prevRssiMean
                    val mean = prevRssiMean + ALPHA * delta
                    // var ← (1-α)·(var + α·δ²).
                    val var_ = (1 - ALPHA) * (prevRssiVar + ALPHA * delta * delta)
                    Pair(mean, var_)
                }
            }
            // SNR keeps only a mean; for example, previous 5 and sample 9 give 5 + 0.25 × 4 = 6.
            val newSnrMean: Double? = if (snr == null) {
                prevSnrMean
            } else if (prevSnrMean == null) {
                snr.toDouble()
            } else {
                prevSnrMean + ALPHA * (snr - prevSnrMean)
            }
            // sampleCount tracks any packet seen with this relay byte.
            val newCount = prevCount + 1
            // The count rises on every fold, so it can exceed the number of packets that carried
            // RSSI or SNR.
            return FoldResult(
                sampleCount = newCount,
                rssiMean = newRssiMean,
                rssiVar = newRssiVar,
                snrMean = newSnrMean,
            )
        }
    }

    /**
     * Carries only the values fold changes; identity fields and the timestamp are not part of it.
     */
    data class FoldResult(
        val sampleCount: Long,
        val rssiMean: Double?,
        val rssiVar: Double,
        val snrMean: Double?,
    )

    /** Standard deviation; null when there is no RSSI mean yet. */
    val rssiStdDev: Double? get() = if (rssiMean == null) null else sqrt(rssiVar)

    /** True if the cluster of contributors under this relay byte looks bimodal/diffuse. */
    val isMultimodal: Boolean
        get() = sampleCount >= MIN_SAMPLES_FOR_CONFIDENCE
            && (rssiStdDev ?: 0.0) > MULTIMODAL_RSSI_STDDEV_DB
}
