/*
 * Maps an untyped upstream flow of nodes to their nullable firmware version strings via a
 * converting collector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsFirmwareVersionFlow(private val flow: Flow<*>) : Flow<String?> {
	
	override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(NodeSettingsFirmwareVersionCollector(collector))
	
}
