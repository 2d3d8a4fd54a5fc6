/*
 * Adapts a flow of raw activity rows into a flow of domain records by wrapping each downstream
 * collector in RecentTraceroutesCollector, which converts each emitted list.
 */
package chat.ramble.persistence

import chat.ramble.db.ActivityEntity
import chat.ramble.domain.model.ActivityRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RecentTraceroutesFlow(
    private val upstream: Flow<List<ActivityEntity>>,
) : Flow<List<ActivityRecord>> {
    override suspend fun collect(collector: FlowCollector<List<ActivityRecord>>) {
        upstream.collect(RecentTraceroutesCollector(collector))
    }
}
