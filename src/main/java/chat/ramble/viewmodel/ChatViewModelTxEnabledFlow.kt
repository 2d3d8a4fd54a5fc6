/*
 * Projects node slot info onto its txEnabled flag by wrapping each downstream collector in
 * ChatViewModelTxEnabledFlowCollector at collection time.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelTxEnabledFlow(
    private val upstream: Flow<ChatViewModel.NodeSlotInfo>,
) : Flow<Boolean?> {
    override suspend fun collect(collector: FlowCollector<Boolean?>) {
        upstream.collect(ChatViewModelTxEnabledFlowCollector(collector))
    }
}
