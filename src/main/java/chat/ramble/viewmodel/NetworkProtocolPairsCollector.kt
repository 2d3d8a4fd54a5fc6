/*
 * Forwards each list of networks downstream as ID-to-protocol pairs, keeping the list order.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

class NetworkProtocolPairsCollector(
    private val downstream: FlowCollector<List<Pair<String, NodeProtocol>>>,
) : FlowCollector<List<Network>> {
    override suspend fun emit(value: List<Network>) {
        // An empty list is forwarded as an empty list, not skipped.
        downstream.emit(value.map { network -> network.id to network.protocol })
    }
}
