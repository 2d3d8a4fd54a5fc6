/*
 * Re-emits each node received from the source as its networkId, doing the per-value work for
 * NodeSettingsNetworkIdFlow.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector adapter for `node.map { it?.networkId }`. */
internal class NodeSettingsNetworkIdFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Node?> {
    override suspend fun emit(value: Node?) {
        // A null node emits null rather than being skipped.
        collector.emit(value?.networkId)
    }
}
