/*
 * Emits the conversation's Meshtastic hop limit, or null when the slot or its conversation is
 * null; nulls are passed on, not filtered.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class ChannelHopLimitCollector(private val downstream: FlowCollector<Int?>) :
    FlowCollector<ChatViewModel.ChannelSlot?> {
    override suspend fun emit(value: ChatViewModel.ChannelSlot?) {
        downstream.emit(value?.conversation?.meshtasticHopLimit)
    }
}
