/*
 * Maps each channel slot to its conversation's meshcore region, emitting null when either the slot
 * or its conversation is null.
 */
package chat.ramble.viewmodel

import chat.ramble.viewmodel.ChatViewModel.ChannelSlot
import kotlinx.coroutines.flow.FlowCollector

internal class MeshcoreRegionCollector(
    private val collector: FlowCollector<String?>
): FlowCollector<ChannelSlot?> {
    override suspend fun emit(value: ChannelSlot?) {
        collector.emit(value?.conversation?.meshcoreRegion)
    }
}
