/*
 * Maps each channel slot to its assignment's node id, emitting null when either the slot or its
 * assignment is missing.
 */
package chat.ramble.viewmodel

import chat.ramble.viewmodel.ChatViewModel.ChannelSlot
import kotlinx.coroutines.flow.FlowCollector

internal class AssignmentNodeIdCollector(
    private val collector: FlowCollector<String?>
): FlowCollector<ChannelSlot?> {
    override suspend fun emit(value: ChannelSlot?) {
        collector.emit(value?.assignment?.nodeId)
    }
}
