/*
 * Maps each received network list to one emission downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

class ProtocolForMapCollector(
    private val collector: FlowCollector<NodeProtocol?>,
    private val networkId: String,
) : FlowCollector<List<Network>> {
    override suspend fun emit(value: List<Network>) {
        val network = value.find { it.id == networkId }
        // Null when no network has this id; the first id match wins.
        collector.emit(network?.protocol)
        return
    }
}
