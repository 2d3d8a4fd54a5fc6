/*
 * Narrows each upstream list of activity records to its traceroute entries, emitting one filtered
 * list for every upstream list.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

/** Internal flow operator: filters activity records to traceroutes only. */
internal class TracerouteActivityFlow(private val upstream: Flow<List<ActivityRecord>>) : Flow<List<ActivityRecord>> {
    override suspend fun collect(collector: FlowCollector<List<ActivityRecord>>) {
        // A list with no traceroutes still emits an empty list, and the records that remain keep
        // their order.
        upstream.collect { records ->
            collector.emit(records.filter { it.packetType == ActivityType.TRACEROUTE })
        }
    }
}
