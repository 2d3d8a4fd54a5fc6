/*
 * Maps each emitted batch of database activity rows to domain records before passing it on,
 * leaving out rows that convert to null.
 */
package chat.ramble.persistence

import chat.ramble.db.ActivityEntity
import chat.ramble.domain.model.ActivityRecord
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveForNodeCollector(
    private val collector: FlowCollector<List<ActivityRecord>>,
) : FlowCollector<List<ActivityEntity>> {
    override suspend fun emit(value: List<ActivityEntity>) {
        collector.emit(value.mapNotNull { it.toActivityRecordOrNull() })
    }
}
