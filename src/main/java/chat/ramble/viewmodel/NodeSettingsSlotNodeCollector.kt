/*
 * Forwards the node held by each upstream ConnectionSlot, emitting null when no slot is present.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsSlotNodeCollector(private val collector: FlowCollector<in Node?>) : FlowCollector<Any?> {
	
	override suspend fun emit(value: Any?) {
		// A non-null value that is not a ConnectionSlot makes this cast throw.
		val slot = value as ConnectionSlot?
		return collector.emit(slot?.node)
	}
	
}
