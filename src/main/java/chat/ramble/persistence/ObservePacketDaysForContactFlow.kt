/*
 * Collapses per-contact rows into one count per local day and category, sorted by day. It
 * recomputes this for every list the source emits.
 */
package chat.ramble.persistence

import chat.ramble.db.SelectForContact
import chat.ramble.domain.model.PacketCategory
import chat.ramble.domain.model.PacketDayCount
import chat.ramble.util.startOfLocalDayMs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObservePacketDaysForContactFlow(
    private val source: Flow<List<SelectForContact>>,
) : Flow<List<PacketDayCount>> {
    override suspend fun collect(collector: FlowCollector<List<PacketDayCount>>) {
        source.collect { rows ->
            val byDay = LinkedHashMap<Pair<Long, PacketCategory>, Int>()
            for (row in rows) {
                // If two rows map to the same local day and category with counts 3 and 4, they
                // produce one entry of 7.
                val key = startOfLocalDayMs(row.dayStartMs) to
                    PacketCategory.parse(row.category)
                // A key that has not been seen yet starts from zero.
                byDay[key] = (byDay[key] ?: 0) + row.count.toInt()
            }
            // sortedBy is stable, so categories on the same day keep their first-seen order.
            val mapped = byDay.map { (key, count) ->
                PacketDayCount(dayStartMs = key.first, category = key.second, count = count)
            }.sortedBy { it.dayStartMs }
            collector.emit(mapped)
        }
    }
}
