/*
 * Turns an untyped flow into a Flow<Boolean>, with NodeSettingsShortNameForwardingCollector
 * converting each upstream value.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow

class NodeSettingsShortNameForwardingFlow(
    private val flow: Flow<Any?>
) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        flow.collect(NodeSettingsShortNameForwardingCollector(collector))
    }
}
