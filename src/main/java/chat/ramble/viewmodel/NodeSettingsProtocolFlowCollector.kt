/*
 * Forwards each node's protocol to the wrapped collector, and NodeSettingsProtocolFlow makes one
 * of these per collection.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector adapter for `node.map(Node::protocol)`. */
internal class NodeSettingsProtocolFlowCollector(
    private val collector: FlowCollector<chat.ramble.domain.model.NodeProtocol>,
) : FlowCollector<Node> {
    override suspend fun emit(value: Node) {
        // The source type is non-null Node, so no null check is needed.
        collector.emit(value.protocol)
    }
}
