/*
 * Converts each nullable label string from upstream into a description with
 * channelPrecisionDescriptionForLabel and forwards the result.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsPrecisionDescriptionCollector(private val collector: FlowCollector<in String?>) : FlowCollector<Any?> {
	
	override suspend fun emit(value: Any?) {
		val label = value as String?
		var description: String? = null
		// A null label skips the lookup, so null is emitted.
		if (label != null) {
			description = channelPrecisionDescriptionForLabel(label)
		}
		return collector.emit(description)
	}
	
}
