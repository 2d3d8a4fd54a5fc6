/*
 * Wraps a Flow<Node> so that collecting it yields each node's protocol in source order, handing
 * the per-value step to NodeSettingsProtocolFlowCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow adapter for `node.map(Node::protocol)`. */
internal class NodeSettingsProtocolFlow(
    private val source: Flow<Node>,
) : Flow<chat.ramble.domain.model.NodeProtocol> {
    override suspend fun collect(collector: FlowCollector<chat.ramble.domain.model.NodeProtocol>) {
        // Suspends until the source completes, and errors from the source propagate to the caller.
        source.collect(NodeSettingsProtocolFlowCollector(collector))
    }
}
