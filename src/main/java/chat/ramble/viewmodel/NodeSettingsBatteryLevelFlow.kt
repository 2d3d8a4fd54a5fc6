/*
 * Exposes an untyped flow as a Flow<Int?> by collecting it through
 * NodeSettingsBatteryLevelCollector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow

class NodeSettingsBatteryLevelFlow(
    private val flow: Flow<Any?>
) : Flow<Int?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int?>) {
        flow.collect(NodeSettingsBatteryLevelCollector(collector))
    }
}
