/*
 * Forwards one display name per node slot: the long name for APRS nodes, and the short name for
 * every other protocol.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

class ShortNameCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<ChatViewModel.NodeSlotInfo> {
    override suspend fun emit(value: ChatViewModel.NodeSlotInfo) {
        downstream.emit(
            if (value.protocol == NodeProtocol.APRS)
                value.longName
            else
                value.shortName,
        )
    }
}
