/*
 * Turns each NodeSlotInfo from upstream into one String, collecting upstream afresh for every
 * collector and keeping no buffer or state between values.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

/** Internal flow operator: extracts the slot's Meshtastic hex ID (empty if not a Meshtastic slot). */
internal class NodeSlotHexIdFlow(private val upstream: Flow<ChatViewModel.NodeSlotInfo>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Slots of any other protocol emit an empty string instead of being skipped, so collectors
        // still get one value per slot update.
        upstream.collect { slotInfo ->
            collector.emit(
                if (slotInfo.protocol == NodeProtocol.MESHTASTIC) slotInfo.hexId else ""
            )
        }
    }
}
