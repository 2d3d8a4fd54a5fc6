/*
 * Turns each upstream Node, or null, into a pair of its field list and the node itself, then
 * forwards it.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsPositionFieldsCollector(private val collector: FlowCollector<in Pair<List<Any?>?, Node?>>) : FlowCollector<Any?> {
	
	override suspend fun emit(value: Any?) {
		val it = value as Node?
		var fields: List<Any?>? = null
		if (it != null) {
			// Fields are listed in this fixed order for consumers that index the list: hexId,
			// protocol, then the three fixed position values.
			val result = listOf<Any?>(it.hexId, it.protocol, it.fixedLatitudeE7, it.fixedLongitudeE7, it.fixedAltitudeMeters)
			fields = result
		}
		// A null node yields Pair(null, null).
		val result1 = Pair(fields, it)
		return collector.emit(result1)
	}
	
}
