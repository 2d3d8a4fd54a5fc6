/*
 * Projects node slot info onto its connection state, wrapping each downstream collector in
 * ChatViewModelConnectedFlowCollector at collection time.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelConnectedFlow(
    private val upstream: Flow<ChatViewModel.NodeSlotInfo>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ChatViewModelConnectedFlowCollector(collector))
    }
}
