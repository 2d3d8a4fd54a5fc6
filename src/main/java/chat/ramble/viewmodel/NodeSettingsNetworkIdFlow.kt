/*
 * Wraps a Flow<Node?> so that each collection subscribes to the source and forwards every node's
 * networkId downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each upstream Node? to its networkId, 1:1.

/** Flow adapter for `node.map { it?.networkId }`. */
internal class NodeSettingsNetworkIdFlow(
    private val source: Flow<Node?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call starts a fresh source collection with a new collector.
        source.collect(NodeSettingsNetworkIdFlowCollector(collector))
    }
}
