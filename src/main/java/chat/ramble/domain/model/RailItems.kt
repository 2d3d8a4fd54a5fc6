/*
 * Derives what a network's rail entry shows: a short label and a connection status built from the
 * connection slots. The status is chosen in a fixed order: a connected slot first, then a
 * connecting or reconnecting one, then the type of the first matching slot.
 */
package chat.ramble.domain.model

import chat.ramble.connection.ConnectionSlot
import java.util.Locale

/** Up to four upper-case characters of the network's name, or of its default name when the name is blank. */
fun railShortLabel(network: Network): String =
    network.name.trim().ifEmpty { network.defaultName() }.uppercase(Locale.ROOT).take(4)

/**
 * Builds a network's connection status from the connection slots whose node belongs to the
 * given network:
 *  - If any of them is connected, the connected slot with the best connection quality wins.
 *  - Otherwise, if any of them is connecting or reconnecting, the status is marked as connecting.
 *  - Otherwise the connection type of the first slot of the network is shown (null if there is none).
 */
fun networkConnectionStatus(
    slots: List<ConnectionSlot>,
    networkId: String,
): NetworkConnectionStatus {
    val slotsOfNetwork = slots.filter { it.node?.networkId == networkId }
    val connected = slotsOfNetwork.filter { it.isConnected }
    // The !! holds because the filter above only kept slots whose node matched a non-null id. A
    // lower quality ordinal gives a higher score, so the lowest ordinal wins: ordinals 0 and 2
    // score size and size-2. On equal scores the first such slot in list order is kept.
    val best = connected.maxByOrNull { ConnectionQuality.entries.size - ConnectionQuality.of(it.node!!.connectionType, isConnected = true, bleRssi = it.bleRssi).ordinal }
    if (best != null) {
        val type = best.node!!.connectionType
        // Quality is computed again for the chosen slot in the same way as it was ranked.
        return NetworkConnectionStatus(
            connectionType = type,
            quality = ConnectionQuality.of(type, isConnected = true, bleRssi = best.bleRssi),
            isSyncing = best.isSyncing,
            isConnecting = false,
            batteryLevel = best.batteryLevel,
        )
    }
    // Only the first such slot in list order is taken. Its connection type stays null when it has
    // no node.
    val connecting = slotsOfNetwork.firstOrNull {
        it.state is ConnectionState.Connecting || it.state is ConnectionState.Reconnecting
    }
    return if (connecting != null) {
        NetworkConnectionStatus(
            connectionType = connecting.node?.connectionType,
            quality = ConnectionQuality.NONE,
            isConnecting = true,
            batteryLevel = null,
        )
    } else {
        // When no slot belongs to the network, the connection type is null.
        NetworkConnectionStatus(
            connectionType = slotsOfNetwork.firstOrNull()?.node?.connectionType,
            quality = ConnectionQuality.NONE,
            isConnecting = false,
            batteryLevel = null,
        )
    }
}
