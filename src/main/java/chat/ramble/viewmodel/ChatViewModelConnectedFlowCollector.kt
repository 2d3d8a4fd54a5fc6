/*
 * Emits each NodeSlotInfo's isConnected value as is, one Boolean per upstream update, with
 * repeated values included.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelConnectedFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ChatViewModel.NodeSlotInfo> {
    override suspend fun emit(value: ChatViewModel.NodeSlotInfo) {
        collector.emit(value.isConnected)
    }
}
