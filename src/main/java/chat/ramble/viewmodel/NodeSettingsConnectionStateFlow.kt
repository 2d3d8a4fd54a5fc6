/*
 * Wraps an untyped flow as a Flow<ConnectionState>; each collect subscribes upstream and routes
 * every value through NodeSettingsConnectionStateCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ConnectionState
import kotlinx.coroutines.flow.Flow

class NodeSettingsConnectionStateFlow(
    private val flow: Flow<Any?>
) : Flow<ConnectionState> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<ConnectionState>) {
        flow.collect(NodeSettingsConnectionStateCollector(collector))
    }
}
