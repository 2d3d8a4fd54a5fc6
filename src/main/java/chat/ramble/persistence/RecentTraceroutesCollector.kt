/*
 * Converts each emitted list of activity rows and forwards only the rows that convert, so three
 * rows with one unreadable type column still yield three records, while a throwing row is dropped.
 */
package chat.ramble.persistence

import chat.ramble.db.ActivityEntity
import chat.ramble.domain.model.ActivityRecord
import kotlinx.coroutines.flow.FlowCollector

internal class RecentTraceroutesCollector(
    private val downstream: FlowCollector<List<ActivityRecord>>,
) : FlowCollector<List<ActivityEntity>> {
    override suspend fun emit(value: List<ActivityEntity>) {
        downstream.emit(value.mapNotNull { it.toActivityRecordOrNull() })
    }
}
