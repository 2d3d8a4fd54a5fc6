/*
 * Maps an untyped upstream flow of connection slots to the node each one holds, via a converting
 * collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsSlotNodeFlow(private val flow: Flow<*>) : Flow<Node?> {
	
	override suspend fun collect(collector: FlowCollector<Node?>) = flow.collect(NodeSettingsSlotNodeCollector(collector))
	
}
