/*
 * Turns a flow of network lists into a flow of the protocol for one network id, re-collecting
 * upstream on every collect.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.Network
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProtocolForMapFlow(
    private val upstream: Flow<List<Network>>,
    private val networkId: String,
) : Flow<NodeProtocol?> {
    override suspend fun collect(collector: FlowCollector<NodeProtocol?>) {
        upstream.collect(ProtocolForMapCollector(collector, networkId))
    }
}
