/*
 * Feeds BLE scan results to MultiNodeBleCollector; failures other than cancellation set _error.
 */
package chat.ramble.viewmodel

import java.util.concurrent.CancellationException

suspend fun MultiNodeViewModel.startBleDiscovery() {
    try {
        bleScanner.scanMultiNode().collect(MultiNodeBleCollector(this))
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates.
        throw e
    } catch (e: Exception) {
        _error.value = e.message ?: "Bluetooth scan failed"
    }
}
