/*
 * Wraps an upstream flow of activity-record lists, passing every list it emits through an
 * ActivityListCollector bound to the downstream collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActivityListFlow(
    private val upstream: Flow<List<ActivityRecord>>
) : Flow<List<ActivityRecord>> {
    override suspend fun collect(collector: FlowCollector<List<ActivityRecord>>) {
        upstream.collect(ActivityListCollector(collector))
    }
}
