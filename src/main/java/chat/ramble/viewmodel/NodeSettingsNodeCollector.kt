/*
 * Casts each upstream value to ConnectionSlot? and forwards its node; a null slot forwards null,
 * and any other type makes the cast throw.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Node

class NodeSettingsNodeCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Node?>
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(
        (value as ConnectionSlot?)?.node
    )
    }
}
