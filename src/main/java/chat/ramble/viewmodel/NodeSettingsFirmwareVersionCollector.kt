/*
 * Forwards the firmwareVersion of each upstream Node, emitting null when the node itself is null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsFirmwareVersionCollector(private val collector: FlowCollector<in String?>) : FlowCollector<Any?> {
	
	override suspend fun emit(value: Any?) {
		// A non-null value that is not a Node makes this cast throw.
		val node = value as Node?
		return collector.emit(node?.firmwareVersion)
	}
	
}
