/*
 * Exposes an untyped flow as a Flow<Int?> by collecting it through
 * NodeSettingsViewModelSpecialMap4Collector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow

class NodeSettingsViewModelSpecialMap4(
    private val flow: Flow<Any?>
) : Flow<Int?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int?>) {
        flow.collect(NodeSettingsViewModelSpecialMap4Collector(collector))
    }
}
