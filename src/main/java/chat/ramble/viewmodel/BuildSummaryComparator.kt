/*
 * Orders activity-type map entries by the declaration order of their ActivityType keys, ignoring
 * the values.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityType

class BuildSummaryComparator<T> : Comparator<Map.Entry<ActivityType, T>> {
    override fun compare(
        a: Map.Entry<ActivityType, T>,
        b: Map.Entry<ActivityType, T>,
    ): Int = compareValues(a.key.ordinal, b.key.ordinal)
}
