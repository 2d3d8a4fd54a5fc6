/*
 * Emits the slot's batteryLevel unchanged, or null when the slot or level is absent; values that
 * are not slots fail the cast.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot

class NodeSettingsBatteryLevelCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Int?>
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(
        (value as ConnectionSlot?)?.batteryLevel
    )
    }
}
