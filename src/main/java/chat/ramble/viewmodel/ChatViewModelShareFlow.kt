/*
 * Turns a stream of optional strings into optional share payloads through
 * ChatViewModelShareFlowCollector, one output per upstream value.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelShareFlow(
    private val upstream: Flow<String?>,
) : Flow<ChatViewModel.ChannelShare?> {
    override suspend fun collect(collector: FlowCollector<ChatViewModel.ChannelShare?>) {
        upstream.collect(ChatViewModelShareFlowCollector(collector))
    }
}
