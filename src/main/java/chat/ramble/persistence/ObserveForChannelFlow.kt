/*
 * Exposes a flow of database activity rows as a flow of domain records; each collection subscribes
 * to source anew and wraps the downstream collector.
 */
package chat.ramble.persistence

import chat.ramble.db.ActivityEntity
import chat.ramble.domain.model.ActivityRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveForChannelFlow(
    private val source: Flow<List<ActivityEntity>>,
) : Flow<List<ActivityRecord>> {
    override suspend fun collect(collector: FlowCollector<List<ActivityRecord>>) {
        source.collect(ObserveForChannelCollector(collector))
    }
}
