/*
 * Turns each upstream Node, or null, into a pair of its field list and the node itself, then
 * forwards it.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsPositionFieldsCollector(private val collector: FlowCollector<in Pair<List<Any?>?, Node?>>) : FlowCollector<Any?> {
	
	override suspend fun emit(value: Any?) {
		val node = value as Node?
		var fields: List<Any?>? = null
		if (node != null) {
			// Fields are listed in this fixed order for consumers that index the list: hexId,
			// protocol, then the three fixed position values.
			fields = listOf<Any?>(node.hexId, node.protocol, node.fixedLatitudeE7, node.fixedLongitudeE7, node.fixedAltitudeMeters)
		}
		// A null node yields Pair(null, null).
		return collector.emit(Pair(fields, node))
	}
	
}
