/*
 * Wraps an untyped flow so each collect routes every upstream value through a collector that emits
 * whether it matches the view model's node.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeSettingsChannelWatchFlow(private val flow: Flow<*>, private val viewModel: NodeSettingsViewModel) : Flow<Boolean> {
	
	/**
	 * Each collect call builds a fresh converting collector around the downstream one.
	 */
	override suspend fun collect(collector: FlowCollector<Boolean>) = flow.collect(NodeSettingsChannelWatchCollector(collector, viewModel))
	
}
