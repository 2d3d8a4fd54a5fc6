/*
 * Builds the list of other nodes a user can pick for one protocol. It drops nodes that a BLE scan
 * shows as out of range and orders the rest. Reachability comes from NodeReachability, which is
 * given only the connection state and the advertisement RSSI matched by BLE device address.
 */

package chat.ramble.domain.model

import chat.ramble.connection.ble.BleDiscoveredDevice

fun otherNodeCandidates(
    others: List<Node>,
    targetProtocol: NodeProtocol,
    connectedNodeIds: Set<String>,
    nearby: List<BleDiscoveredDevice>,
    scanning: Boolean,
): List<Node> {
    // If two nearby devices share an address, associate keeps the RSSI of the later one.
    val rssiByAddress = nearby.associate { it.address to it.rssi }
    // Connected nodes come first, then nodes with stronger advertisement RSSI, so -50 comes before
    // -80. Nodes with no advert fall to the end through Int.MIN_VALUE. Ties are ordered by label,
    // ignoring case.
    return others
        .filter { it.protocol == targetProtocol }
        .filter { node ->
            !NodeReachability.of(
                connectionType = node.connectionType,
                isConnected = node.id in connectedNodeIds,
                liveRssi = null,
                scanning = scanning,
                advertRssi = advertRssi(rssiByAddress, node),
            ).outOfRange
        }
        .sortedWith(
            compareByDescending<Node> { it.id in connectedNodeIds }
                .thenByDescending { advertRssi(rssiByAddress, it) ?: Int.MIN_VALUE }
                .thenBy { it.pickerLabel().lowercase() },
        )
}

private fun advertRssi(map: Map<String, Int>, node: Node): Int? =
    (node.connectionParams as? ConnectionParams.Ble)?.deviceAddress?.let { map[it] }

fun Node.pickerLabel(): String = pickerLabel
