/*
 * Orders bucket entries by ascending Long key.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.SignalPoint

class TimestampKeyComparator : java.util.Comparator<Map.Entry<Long, MutableList<SignalPoint>>> {
    override fun compare(o1: Map.Entry<Long, MutableList<SignalPoint>>?, o2: Map.Entry<Long, MutableList<SignalPoint>>?): Int {
        // compareValues gives negative, zero or positive as o1's key is below, equal to or above
        // o2's.
        return kotlin.comparisons.compareValues(
            (o1 as Map.Entry<Long, MutableList<SignalPoint>>).key,
            (o2 as Map.Entry<Long, MutableList<SignalPoint>>).key,
        )
    }

}
