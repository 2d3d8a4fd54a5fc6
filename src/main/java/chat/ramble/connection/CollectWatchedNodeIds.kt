/*
 * Returns the IDs of the nodes that belong to a watched device. A device counts as watched when
 * AppChannelTable.watches accepts its features.
 */
package chat.ramble.connection

import chat.ramble.connection.multinode.AppChannelTable
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.MultiNodeDevice
import chat.ramble.domain.model.Node

@Suppress("CyclomaticComplexMethod")
internal fun collectWatchedNodeIds(
    nodes: List<Node>,
    devices: List<MultiNodeDevice>,
): Set<String> {
    val watchedDeviceIds =
        devices
            .filter { AppChannelTable.watches(it.capabilities?.features) }
            .map { it.deviceId }
            .toSet()
    return nodes
        .filter { node ->
            val params = node.connectionParams
            // For example, a MultiNode node with device "d1" is kept if "d1" is watched; a node
            // with any other kind of params is dropped.
            params is ConnectionParams.MultiNode && params.deviceId in watchedDeviceIds
        }.map { it.id }
        .toSet()
}
