/*
 * Presents an untyped flow as a Flow<String>, normalising each value through
 * NodeSettingsViewModelSpecialMap6Collector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow

class NodeSettingsViewModelSpecialMap6(
    private val flow: Flow<Any?>
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        flow.collect(NodeSettingsViewModelSpecialMap6Collector(collector))
    }
}
