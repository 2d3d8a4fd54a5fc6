/*
 * Keeps the view model's list of BLE scan results unique by address, moving the latest report for
 * an address to the end.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ble.BleDiscoveredDevice
import kotlinx.coroutines.flow.FlowCollector

/** Upsert incoming BLE scan results into the list (dedupe by address). */
private class DiscoveredDeviceCollector(
    private val viewModel: MultiNodeViewModel,
) : FlowCollector<BleDiscoveredDevice> {
    override suspend fun emit(device: BleDiscoveredDevice) {
        var committed = false
        // If another writer changes the list between the read and compareAndSet, the loop repeats
        // with the new value, so no concurrent upsert is lost.
        while (!committed) {
            val current = viewModel._discoveredBle.value
            val filtered = current.filterNot { it.address == device.address }
            // For example, [A, B] plus a new report for B becomes [A, B'].
            committed = viewModel._discoveredBle.compareAndSet(current, filtered + device)
        }
    }
}
