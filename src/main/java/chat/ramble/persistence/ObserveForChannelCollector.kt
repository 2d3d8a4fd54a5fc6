/*
 * Converts each emitted list of database activity rows to domain records and forwards it
 * downstream, dropping rows whose conversion yields null.
 */
package chat.ramble.persistence

import chat.ramble.db.ActivityEntity
import chat.ramble.domain.model.ActivityRecord
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveForChannelCollector(
    private val collector: FlowCollector<List<ActivityRecord>>,
) : FlowCollector<List<ActivityEntity>> {
    override suspend fun emit(value: List<ActivityEntity>) {
        collector.emit(value.mapNotNull { it.toActivityRecordOrNull() })
    }
}
