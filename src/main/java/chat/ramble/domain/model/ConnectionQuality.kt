/*
 * Reduces connection state and BLE signal strength to a four-step quality for display, with of as
 * the only entry point.
 */
package chat.ramble.domain.model

/**
 * Displayable signal quality of the radio connection. Folds a per-transport
 * RSSI reading into a small enum the UI can render consistently across
 * transports and screens.
 */
enum class ConnectionQuality {
    /** Strong link — RSSI above -80 dBm. The default when nothing is known yet. */
    GOOD,

    /** Workable but weak — RSSI above -95 dBm. */
    FAIR,

    /** Barely held — RSSI at or below -95 dBm. */
    POOR,

    /** No link (disconnected) — no quality to show. */
    NONE,
    ;

    companion object {
        /**
         * Resolves the quality from the active [type], whether it's connected,
         * and the transport's current [bleRssi]. A missing reading while
         * connected, or a non-BLE transport, is treated as a good link.
         */
        fun of(type: ConnectionType, isConnected: Boolean, bleRssi: Int?): ConnectionQuality {
            // Disconnected wins over any reading.
            if (!isConnected) return NONE
            return when {
                // Only BLE readings are graded; other transports and a null reading fall to GOOD.
                type == ConnectionType.BLE && bleRssi != null -> when {
                    // Bounds are strict: -80 is FAIR, -85 is FAIR, -95 is POOR.
                    bleRssi > -80 -> GOOD
                    bleRssi > -95 -> FAIR
                    else -> POOR
                }
                else -> GOOD
            }
        }
    }
}
