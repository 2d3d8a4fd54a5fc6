/*
 * Wraps a flow of connection-slot lists so collectors receive only the model's own node, or null,
 * and collects the source again on each collection.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkTestNodeFlow(
    private val source: Flow<List<ConnectionSlot>>,
    private val model: NetworkTestViewModel,
) : Flow<Node?> {
    override suspend fun collect(collector: FlowCollector<Node?>) {
        source.collect(NetworkTestNodeCollector(collector, model))
    }
}
