/*
 * Forwards the ConnectionSlot's state and substitutes ConnectionState.Disconnected when the slot
 * or its state is null, so downstream always receives a non-null state.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.ConnectionState

class NodeSettingsConnectionStateCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<ConnectionState>
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(
        (value as ConnectionSlot?)?.state ?: ConnectionState.Disconnected
    )
    }
}
