/*
 * Sets the device time through whichever protocol handle is present, and clears
 * clockSyncRequestedAt when that fails.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectedProtocol
import java.util.concurrent.CancellationException

/** Sync the node's clock; clears the pending sync request on failure. */
internal suspend fun NodeSettingsViewModel.syncClock(protocol: ConnectedProtocol) {
    try {
        // If both handles are non-null, both calls run, and a null handle skips its call.
        protocol.meshtastic?.setTime()
        protocol.meshcore?.syncDeviceTime()
    } catch (e: CancellationException) {
        // Rethrown so the generic Exception catch does not swallow coroutine cancellation.
        throw e
    } catch (e: Exception) {
        clockSyncRequestedAt.value = null
    }
}
