/*
 * Presents an untyped flow as a Flow<String>, normalising each value through
 * NodeSettingsRetryPolicyKeyCollector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow

class NodeSettingsRetryPolicyKeyFlow(
    private val flow: Flow<Any?>
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        flow.collect(NodeSettingsRetryPolicyKeyCollector(collector))
    }
}
