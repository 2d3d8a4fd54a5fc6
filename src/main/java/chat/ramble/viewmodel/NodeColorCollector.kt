/*
 * Maps each slot list to a node-id-to-color table and skips slots that have no node; if two slots
 * share a node id, the later slot's color wins.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.NetworkColors
import kotlinx.coroutines.flow.FlowCollector

internal class NodeColorCollector(
    private val collector: FlowCollector<Map<String, Int>>,
) : FlowCollector<List<ConnectionSlot>> {
    override suspend fun emit(value: List<ConnectionSlot>) {
        collector.emit(
            value
                .mapNotNull { it.node }
                .associate { it.id to NetworkColors.resolve(it) },
        )
    }
}
