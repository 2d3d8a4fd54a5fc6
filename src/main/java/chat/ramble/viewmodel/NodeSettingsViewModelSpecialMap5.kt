/*
 * Turns an untyped flow into a Flow<Boolean>, with NodeSettingsViewModelSpecialMap5Collector
 * converting each upstream value.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow

class NodeSettingsViewModelSpecialMap5(
    private val flow: Flow<Any?>
) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        flow.collect(NodeSettingsViewModelSpecialMap5Collector(collector))
    }
}
