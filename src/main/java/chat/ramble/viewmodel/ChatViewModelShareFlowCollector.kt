/*
 * Pairs each non-null string with its QrCode.encode result in a ChannelShare; null passes through
 * without any encoding.
 */
package chat.ramble.viewmodel

import chat.ramble.util.QrCode
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelShareFlowCollector(
    private val collector: FlowCollector<ChatViewModel.ChannelShare?>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        collector.emit(value?.let { ChatViewModel.ChannelShare(it, QrCode.encode(it)) })
    }
}
