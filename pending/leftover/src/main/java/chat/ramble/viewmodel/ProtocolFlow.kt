/*
 * Projects a node-slot stream to its NodeProtocol by wrapping each collector in
 * ProtocolFlowCollector, emitting once per upstream slot with no deduplication.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.ChatViewModel.NodeSlotInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProtocolFlow(
    private val source: Flow<NodeSlotInfo>,
) : Flow<NodeProtocol> {
    override suspend fun collect(collector: FlowCollector<NodeProtocol>) {
        source.collect(ProtocolFlowCollector(collector))
    }
}
