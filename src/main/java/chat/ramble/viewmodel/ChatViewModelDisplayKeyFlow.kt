/*
 * Maps channel slots to an optional string, delegating each value to
 * ChatViewModelDisplayKeyFlowCollector once collection begins.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelDisplayKeyFlow(
    private val upstream: Flow<ChatViewModel.ChannelSlot?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ChatViewModelDisplayKeyFlowCollector(collector))
    }
}
