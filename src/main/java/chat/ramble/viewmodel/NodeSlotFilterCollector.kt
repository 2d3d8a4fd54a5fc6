/*
 * Narrows each emitted list of connection slots to the first slot whose node id equals the view
 * model's node id, or to null when none matches.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
internal class NodeSlotFilterCollector<T>(
    private val downstream: FlowCollector<ConnectionSlot?>,
    private val model: NodeSettingsViewModel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as List<ConnectionSlot>).firstOrNull { it.node?.id == model.nodeId })
    }
}
