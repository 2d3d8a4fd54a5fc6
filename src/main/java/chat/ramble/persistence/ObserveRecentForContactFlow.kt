/*
 * Maps each emitted list of activity entities to domain records. Entities whose conversion returns
 * null are dropped.
 */
package chat.ramble.persistence

import chat.ramble.db.ActivityEntity
import chat.ramble.domain.model.ActivityRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveRecentForContactFlow(
    private val source: Flow<List<ActivityEntity>>,
) : Flow<List<ActivityRecord>> {
    override suspend fun collect(collector: FlowCollector<List<ActivityRecord>>) {
        // An empty list, or one in which no entity converts, still emits an empty list.
        source.collect { rows ->
            collector.emit(rows.mapNotNull { it.toActivityRecordOrNull() })
        }
    }
}
