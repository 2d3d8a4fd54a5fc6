/*
 * Adapts an untyped upstream flow into a flow of field-list and node pairs, with the conversion
 * done by a paired collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsPositionFieldsFlow(private val flow: Flow<*>) : Flow<Pair<List<Any?>?, Node?>> {
	
	override suspend fun collect(collector: FlowCollector<Pair<List<Any?>?, Node?>>) = flow.collect(NodeSettingsPositionFieldsCollector(collector))
	
}
