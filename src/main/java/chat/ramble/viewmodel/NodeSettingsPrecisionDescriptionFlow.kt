/*
 * Maps an untyped upstream flow to nullable description strings through a converting collector
 * made on each collect.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsPrecisionDescriptionFlow(private val flow: Flow<*>) : Flow<String?> {
	
	override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(NodeSettingsPrecisionDescriptionCollector(collector))
	
}
