/*
 * Wraps a source flow so that each collect runs the source through
 * LiveAssignmentsCollector, passing on only live-slot assignments.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.ChannelAssignment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveAssignmentsFlow(
    private val source: Flow<List<ChannelAssignment>>,
) : Flow<List<ChannelAssignment>> {
    override suspend fun collect(collector: FlowCollector<List<ChannelAssignment>>) {
        source.collect(LiveAssignmentsCollector(collector))
    }
}
