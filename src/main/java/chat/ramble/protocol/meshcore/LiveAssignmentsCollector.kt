/*
 * Wraps a downstream collector so that each assignment list is first cut to slots LiveChannels
 * reports live, keeping order. A list with no live slots still emits, as an empty list.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.protocol.LiveChannels
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filter collected assignment lists so that only live channels reach [downstream].
 */
class LiveAssignmentsCollector(
    private val downstream: FlowCollector<List<ChannelAssignment>>,
) : FlowCollector<List<ChannelAssignment>> {
    override suspend fun emit(value: List<ChannelAssignment>) {
        // Only live channels are passed on; the rest are dropped here.
        downstream.emit(value.filter { LiveChannels.isLive(it.slotIndex) })
    }
}
