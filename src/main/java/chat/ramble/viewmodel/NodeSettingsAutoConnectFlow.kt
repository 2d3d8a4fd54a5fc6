/*
 * Adapts an untyped flow into a Flow<Boolean> whose values
 * NodeSettingsAutoConnectCollector derives from Node objects.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow

class NodeSettingsAutoConnectFlow(
    private val flow: Flow<Any?>
) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        flow.collect(NodeSettingsAutoConnectCollector(collector))
    }
}
