/*
 * Turns raw hop samples into per-day five-number summaries for a week-long chart, and supplies the
 * axis top and grid lines for each protocol. buildHopDistribution keys its buckets by
 * floor-aligned start times, and hopBucketSlot maps each of those starts to a chart column.
 */
package chat.ramble.domain.model

import chat.ramble.util.percentile

/** Heard-hops history window: one week (7 day-buckets). */
const val HOP_HISTORY_WINDOW_MS: Long = 7L * 24 * 3_600_000

const val HOP_BUCKET_MS: Long = 24 * 3_600_000

/** Day-buckets across the chart window. */
const val HOP_HISTORY_BUCKETS = 7

/** Hop axis top for MeshCore; other protocols use 7. */
const val MESHCORE_MAX_CHART_HOPS = 12

fun hopAxisMax(protocol: NodeProtocol): Int = when (protocol) {
    NodeProtocol.MESHCORE -> MESHCORE_MAX_CHART_HOPS
    else -> 7
}

/** Grid lines per protocol. */
fun hopAxisGridLines(protocol: NodeProtocol): List<Int> = when (protocol) {
    NodeProtocol.MESHCORE -> listOf(0, 4, 8, 12)
    else -> listOf(0, 3, 7)
}

/**
 * Which chart column a bucket start falls in: newest right, so today's
 * slot is `slots - 1`. Bucket starts are floor-aligned to [bucketMs],
 * so the day delta is exact. Clamped: a sample that slipped past the
 * window floor still has a slot.
 */
fun hopBucketSlot(
    bucketStartMs: Long,
    nowMs: Long,
    slots: Int = HOP_HISTORY_BUCKETS,
    bucketMs: Long = HOP_BUCKET_MS,
): Int {
    if (bucketMs <= 0 || slots <= 0) return 0
    // With one-day buckets and now at 2.5 days, todayStart is day 2, so a bucket starting at 0 is
    // two days ago and lands in slot 4 of 7. A bucket from ten days ago clamps to slot 0, and a
    // future one to slot 6.
    val todayStart = (nowMs / bucketMs) * bucketMs
    val daysAgo = ((todayStart - bucketStartMs) / bucketMs).toInt()
    return (slots - 1 - daysAgo).coerceIn(0, slots - 1)
}

/**
 * Group [samples] into buckets of [bucketMs] over the last [windowMs]
 * and summarize each bucket's hops distribution. Buckets with zero
 * samples are omitted; an empty [samples] gives an empty list.
 */
fun buildHopDistribution(
    samples: List<HopSample>,
    nowMs: Long,
    windowMs: Long = HOP_HISTORY_WINDOW_MS,
    bucketMs: Long = HOP_BUCKET_MS,
): List<HopDistributionBucket> {
    if (samples.isEmpty() || bucketMs <= 0) return emptyList()
    // The floor rounds down to a bucket boundary, so the oldest day stays whole. At now 7.5 days
    // this keeps days 0 through 7, which is eight buckets, and hopBucketSlot folds the oldest into
    // slot 0.
    val floor = ((nowMs - windowMs) / bucketMs) * bucketMs
    return samples
        .filter { it.timestampMs >= floor }
        .groupBy { it.timestampMs / bucketMs * bucketMs }
        .entries
        .sortedBy { it.key }
        .mapNotNull { (start, group) ->
            val hops = group.map { it.hops.toFloat() }
            // A null from percentile drops the whole bucket; min and max come from the same
            // non-empty group.
            val p25 = percentile(hops, 0.25f) ?: return@mapNotNull null
            HopDistributionBucket(
                bucketStartMs = start,
                min = hops.min().toInt(),
                p25 = p25,
                median = percentile(hops, 0.5f) ?: return@mapNotNull null,
                p75 = percentile(hops, 0.75f) ?: return@mapNotNull null,
                max = hops.max().toInt(),
                sampleCount = hops.size,
            )
        }
}
