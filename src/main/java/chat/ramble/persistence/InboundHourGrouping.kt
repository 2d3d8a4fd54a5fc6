/*
 * Buckets activity records by node and hour through Kotlin's lazy Grouping, so counts or folds run
 * per node per bucket.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.ActivityRecord
import kotlin.collections.Grouping

/**
 * A nonzero hourMs is required; with 3_600_000, timestamp 10_900_000 keys to 10_800_000.
 */
internal class InboundHourGrouping(
    private val source: Iterable<ActivityRecord>,
    private val hourMs: Long,
) : Grouping<ActivityRecord, Pair<String, Long>> {
    override fun sourceIterator(): Iterator<ActivityRecord> = source.iterator()

    // Timestamp is truncated to the start of its hour bucket.
    override fun keyOf(element: ActivityRecord): Pair<String, Long> = Pair(
        first = element.nodeId,
        second = element.timestampMs / hourMs * hourMs,
    )
}
