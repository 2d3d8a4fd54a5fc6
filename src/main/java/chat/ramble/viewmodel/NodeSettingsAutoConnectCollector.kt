/*
 * Emits false only when the node's userExplicitlyDisconnected is true; a null node or null flag
 * yields true.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node

class NodeSettingsAutoConnectCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(
        (value as Node?)?.userExplicitlyDisconnected != true
    )
    }
}
