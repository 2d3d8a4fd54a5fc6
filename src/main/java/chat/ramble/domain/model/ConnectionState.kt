/*
 * Models the connection lifecycle as a closed set of states. Only Connected carries a start time,
 * and only Error carries a cause plus recovery flags, so a `when` over these states can be
 * exhaustive.
 */
package chat.ramble.domain.model

sealed class ConnectionState {
    object Disconnected : ConnectionState()
    object Connecting : ConnectionState()
    data class Connected(val sinceMs: Long) : ConnectionState()
    object Reconnecting : ConnectionState()
    data class Error(
        val cause: String,
        /** True when reconnect is paused pending a re-pair. */
        val requiresRepair: Boolean = false,
        /** True when auto-reconnecting has been given up. */
        val parked: Boolean = false,
        /** True when immediate control-flap protection is suppressing retry
         *  backoff. */
        val unstable: Boolean = false,
    ) : ConnectionState()

    /**
     * Only Connected counts here. Connecting and Reconnecting are active but report false.
     */
    val isConnected: Boolean get() = this is Connected

    /** True for any state where the app is meant to be attached to a mesh peer. */
    val isActive: Boolean
        get() = this is Connected ||
            this is Connecting ||
            this is Reconnecting
}
