/*
 * Wraps a flow of activity rows so collectors receive domain records; collecting starts source
 * collection and relays every emission through the node collector.
 */
package chat.ramble.persistence

import chat.ramble.db.ActivityEntity
import chat.ramble.domain.model.ActivityRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveForNodeFlow(
    private val source: Flow<List<ActivityEntity>>,
) : Flow<List<ActivityRecord>> {
    override suspend fun collect(collector: FlowCollector<List<ActivityRecord>>) {
        source.collect(ObserveForNodeCollector(collector))
    }
}
