/*
 * Tests each upstream set for the view model's nodeId and emits the Boolean result.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsChannelWatchCollector(private val collector: FlowCollector<in Boolean>, private val viewModel: NodeSettingsViewModel) : FlowCollector<Any?> {
	
	override suspend fun emit(value: Any?) {
		// A null or non-Set upstream value makes this cast throw; nodeId is re-read on every
		// emission.
		return collector.emit((value as Set<*>).contains(viewModel.nodeId))
	}
	
}
