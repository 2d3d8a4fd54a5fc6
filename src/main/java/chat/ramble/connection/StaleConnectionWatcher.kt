/*
 * Checks every 30 seconds until its scope is cancelled. It asks for stale connections to be
 * reconnected only while some slot is connected.
 */
package chat.ramble.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Periodic 30s ticker that, while any slot is connected, asks the manager to
 * reconnect stale connections. Failures are ignored.
 */
internal class StaleConnectionWatcher(private val manager: NodeManager) {
    suspend operator fun CoroutineScope.invoke() {
        while (isActive) {
            // The delay comes first, so the first check happens 30 seconds after start.
            delay(30_000)
            if (manager._slots.value.any { it.state.isConnected }) {
                // runCatching keeps the loop running after a failed reconnect attempt.
                runCatching { manager.reconnectStaleConnections() }
            }
        }
    }
}
