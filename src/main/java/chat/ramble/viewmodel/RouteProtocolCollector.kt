/*
 * Reduces each list of connection slots to the hex id and protocol of the first connected node on
 * one network, and forwards null when no slot matches, including when the list is empty.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

internal class RouteProtocolCollector(
    private val collector: FlowCollector<Pair<String, NodeProtocol?>?>,
    private val netId: String,
) : FlowCollector<List<ConnectionSlot>> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: List<ConnectionSlot>) {
        collector.emit(
            value
                .firstOrNull { it.isConnected && it.node?.network?.id == netId }
                ?.node
                ?.let { it.hexId to it.protocol },
        )
    }
}
