/*
 * Adapts an untyped upstream flow into a Flow<Node?> by collecting it through
 * NodeSettingsNodeCollector on each collect call.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow

class NodeSettingsNodeFlow(
    private val flow: Flow<Any?>
) : Flow<Node?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Node?>) {
        flow.collect(NodeSettingsNodeCollector(collector))
    }
}
