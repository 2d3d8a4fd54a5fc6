/*
 * Turns each channel slot into its conversation's mode, emitting ChannelMode.NONE when the slot,
 * its conversation or that mode is null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelMode
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelModeFlowCollector(
    private val collector: FlowCollector<ChannelMode>,
) : FlowCollector<ChatViewModel.ChannelSlot?> {
    override suspend fun emit(value: ChatViewModel.ChannelSlot?) {
        collector.emit(value?.conversation?.mode ?: ChannelMode.NONE)
    }
}
