/*
 * Forwards each NodeSlotInfo's txEnabled unchanged, with no default substituted, into a collector
 * that accepts Boolean?.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelTxEnabledFlowCollector(
    private val collector: FlowCollector<Boolean?>,
) : FlowCollector<ChatViewModel.NodeSlotInfo> {
    override suspend fun emit(value: ChatViewModel.NodeSlotInfo) {
        collector.emit(value.txEnabled)
    }
}
