/*
 * Mutable accumulator for one relay: RSSI and SNR sample lists keyed by bucket, plus sample count
 * and last-heard time.
 */
package chat.ramble.viewmodel

/** Accumulates per-bucket relay-hit stats for one relay. */
internal class RelayGroup(val hex: String) {
    // bucket -> RF samples in that bucket
    val rssiByBucket = mutableMapOf<Long, MutableList<Float>>()
    val snrByBucket = mutableMapOf<Long, MutableList<Float>>()
    var sampleCount = 0
    var lastHeardMs = 0L
}
