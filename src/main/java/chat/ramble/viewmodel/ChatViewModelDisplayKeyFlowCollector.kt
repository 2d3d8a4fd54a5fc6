/*
 * Builds a display key from the slot channel's protocol and psk via ChannelInput.displayKey; a
 * null slot or an empty key emits null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelInput
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelDisplayKeyFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<ChatViewModel.ChannelSlot?> {
    override suspend fun emit(value: ChatViewModel.ChannelSlot?) {
        collector.emit(value?.let { ChannelInput.displayKey(it.channel.protocol, it.channel.psk) }?.takeIf { it.isNotEmpty() })
    }
}
