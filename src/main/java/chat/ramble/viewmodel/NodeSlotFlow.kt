/*
 * Exposes the view model node's current connection slot by collecting the slot-list source through
 * NodeSlotFilterCollector, which emits one slot or null per list.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
private class NodeSlotFlow(
    private val source: Flow<List<ConnectionSlot>>,
    private val model: NodeSettingsViewModel,
) : Flow<ConnectionSlot?> {
    override suspend fun collect(collector: FlowCollector<ConnectionSlot?>) {
        source.collect(NodeSlotFilterCollector(collector, model))
    }
}
