/*
 * Converts each nullable Int from upstream into a label with channelPrecisionLabel and forwards
 * it.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsPrecisionLabelCollector(private val collector: FlowCollector<in String?>) : FlowCollector<Any?> {
	
	override suspend fun emit(value: Any?) {
		val bits = value as Int?
		var label: String? = null
		// A null value skips the call and emits null.
		if (bits != null) {
			label = channelPrecisionLabel(bits)
		}
		return collector.emit(label)
	}
	
}
