/*
 * Turns connection state and RSSI readings into a quality, an RSSI and an out-of-range flag. A
 * connected node uses live RSSI. A disconnected BLE node uses its advertisement RSSI, but only
 * while a scan runs. Every other case gets no quality and is not flagged.
 */
package chat.ramble.domain.model

/**
 * Reachability presentation for a node.
 *
 * A BLE node has two independent facts: logical connectivity ([isConnected]) and RF
 * presence. RF presence is live RSSI while connected, but a BLE advertisement's RSSI
 * while scanning while disconnected.
 */
data class NodeReachability(
    val quality: ConnectionQuality,
    val rssi: Int?,
    val outOfRange: Boolean,
) {
    companion object {
        fun of(
            connectionType: ConnectionType,
            isConnected: Boolean,
            liveRssi: Int?,
            scanning: Boolean,
            advertRssi: Int?,
        ): NodeReachability {
            if (isConnected) {
                return NodeReachability(
                    quality = ConnectionQuality.of(connectionType, true, liveRssi),
                    rssi = liveRssi,
                    outOfRange = false,
                )
            }
            // A disconnected BLE node that was not seen during a scan is the only case marked out
            // of range.
            if (connectionType == ConnectionType.BLE && scanning) {
                if (advertRssi == null) {
                    return NodeReachability(ConnectionQuality.NONE, null, outOfRange = true)
                }
                return NodeReachability(
                    quality = ConnectionQuality.of(ConnectionType.BLE, true, advertRssi),
                    rssi = advertRssi,
                    outOfRange = false,
                )
            }
            // Non-BLE nodes, and BLE nodes when no scan is running, have no RF evidence to judge.
            // They show no quality but are not flagged, so otherNodeCandidates keeps them.
            return NodeReachability(ConnectionQuality.NONE, null, outOfRange = false)
        }
    }
}
