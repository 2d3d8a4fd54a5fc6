/*
 * Snapshot of a network link, where connectedness depends only on quality, not on the connecting
 * or syncing flags.
 */
package chat.ramble.domain.model

data class NetworkConnectionStatus(
    val connectionType: ConnectionType?,
    val quality: ConnectionQuality,
    val isSyncing: Boolean = false,
    val isConnecting: Boolean = false,
    val batteryLevel: Int? = null,
) {
    val isConnected: Boolean
        get() = quality != ConnectionQuality.NONE
}
