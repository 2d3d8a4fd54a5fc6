/*
 * Maps a stream of nullable channel slots to channel modes by wrapping each collector in
 * ChatViewModelModeFlowCollector; nothing runs until collected.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelModeFlow(
    private val upstream: Flow<ChatViewModel.ChannelSlot?>,
) : Flow<ChannelMode> {
    override suspend fun collect(collector: FlowCollector<ChannelMode>) {
        upstream.collect(ChatViewModelModeFlowCollector(collector))
    }
}
