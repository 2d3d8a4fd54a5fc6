/*
 * Wraps a slot-list flow so that every collect call collects the source anew and passes each list
 * through a RouteProtocolCollector bound to one network id.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RouteProtocolFlow(
    private val source: Flow<List<ConnectionSlot>>,
    private val netId: String,
) : Flow<Pair<String, NodeProtocol?>?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Pair<String, NodeProtocol?>?>) {
        val source = source
        val netId = netId
        source.collect(RouteProtocolCollector(collector, netId))
    }
}
