/*
 * Orders activity records by timestampMs, with the smallest value first.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord

internal class ActivityRecordTimestampComparator : Comparator<ActivityRecord> {
    override fun compare(a: ActivityRecord, b: ActivityRecord): Int =
        compareValues(a.timestampMs, b.timestampMs)
}
