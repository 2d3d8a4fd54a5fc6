/*
 * Maps an untyped upstream flow to nullable label strings through a converting collector made on
 * each collect.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsPrecisionLabelFlow(private val flow: Flow<*>) : Flow<String?> {
	
	override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(NodeSettingsPrecisionLabelCollector(collector))
	
}
