/*
 * Exposes network ids derived from a flow of nodes, collecting the source through
 * NetworkTestNetworkIdCollector with the same model on every collection.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkTestNetworkIdFlow(
    private val source: Flow<Node?>,
    private val model: NetworkTestViewModel,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(NetworkTestNetworkIdCollector(collector, model))
    }
}
