/*
 * Maps each emitted node to its protocol and passes null downstream when the node itself is null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkTestProtocolCollector(
    private val collector: FlowCollector<NodeProtocol?>,
) : FlowCollector<Node?> {
    override suspend fun emit(value: Node?) {
        collector.emit(value?.protocol)
    }
}
