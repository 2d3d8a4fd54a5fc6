/*
 * Merges signal samples and relay readings into one series with a single median point per time
 * bucket, sorted by bucket start.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.RelaySignalReading
import chat.ramble.domain.model.SignalPoint
import chat.ramble.domain.model.SignalSample
import chat.ramble.util.median
import kotlin.math.roundToInt

class SignalSeriesMerger  {
    fun invoke(samples: List<SignalSample>, relays: List<RelaySignalReading>): List<SignalPoint> {
        val samplePoints = samples.map { SignalPoint(it.timestampMs, it.rssi, it.snr) }
        val relayPoints =
            relays.map {
                SignalPoint(
                    timestampMs = it.timestampMs,
                    rssi = it.rssi,
                    snr = it.snr,
                )
            }
        // Samples come before relay points here, which only orders points inside a bucket.
        val all = samplePoints + relayPoints
        // Group points into 5-minute buckets
        val buckets = LinkedHashMap<Long, MutableList<SignalPoint>>()
        val iterator = all.iterator()
        while (true) {
            if (iterator.hasNext()) {
                val element = iterator.next()
                run {
                    val key =
                        element.timestampMs / 300_000L
                    val value =
                        buckets.getOrPut(key) {
                            mutableListOf()
                        }
                    value.add(element)
                }
            } else {
                break
            }
        }
        // One point per bucket, using the median RSSI and SNR
        return buckets.entries.sortedBy { it.key }
            .map { (bucketKey, points) ->
                val rssi = median(points.mapNotNull { it.rssi?.toFloat() })?.roundToInt()
                val snr = median(points.mapNotNull { it.snr })
                SignalPoint(
                    timestampMs = bucketKey * 300_000L,
                    rssi = rssi,
                    snr = snr,
                )
            }
    }

}
