/*
 * Turns each list of traceroute activity entities from the source into domain records and emits
 * one list per upstream emission.
 */
package chat.ramble.persistence

import chat.ramble.db.ActivityEntity
import chat.ramble.domain.model.ActivityRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveRecentTraceroutesForContactFlow(
    private val source: Flow<List<ActivityEntity>>,
) : Flow<List<ActivityRecord>> {
    override suspend fun collect(collector: FlowCollector<List<ActivityRecord>>) {
        // Rows that fail conversion are skipped rather than failing the whole emission.
        source.collect { rows ->
            collector.emit(rows.mapNotNull { it.toActivityRecordOrNull() })
        }
    }
}
