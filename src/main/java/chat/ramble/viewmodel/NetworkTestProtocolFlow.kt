/*
 * Turns a flow of nullable nodes into a flow of their protocols by collecting the source through
 * NetworkTestProtocolCollector on every collection.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkTestProtocolFlow(
    private val source: Flow<Node?>,
) : Flow<NodeProtocol?> {
    override suspend fun collect(collector: FlowCollector<NodeProtocol?>) {
        source.collect(NetworkTestProtocolCollector(collector))
    }
}
