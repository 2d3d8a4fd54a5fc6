/*
 * Groups activity records by node and hour bucket via Kotlin's lazy Grouping, so callers can count
 * or fold them per bucket.
 */
package chat.ramble.persistence

import chat.ramble.domain.model.ActivityRecord
import kotlin.collections.Grouping

/**
 * hourMs is the bucket width and must be nonzero; with 3_600_000, timestamp 7_300_000 keys to
 * 7_200_000.
 */
internal class DuplicateHourGrouping(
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
