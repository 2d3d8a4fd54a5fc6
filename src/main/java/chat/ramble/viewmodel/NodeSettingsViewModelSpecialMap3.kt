/*
 * Wraps an untyped flow as a Flow<ConnectionState>; each collect subscribes upstream and routes
 * every value through NodeSettingsViewModelSpecialMap3Collector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ConnectionState
import kotlinx.coroutines.flow.Flow

class NodeSettingsViewModelSpecialMap3(
    private val flow: Flow<Any?>
) : Flow<ConnectionState> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<ConnectionState>) {
        flow.collect(NodeSettingsViewModelSpecialMap3Collector(collector))
    }
}
