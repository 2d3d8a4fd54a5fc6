/*
 * Assembles the node state for one selected node id from the live connection slots and identity
 * maps. Slot nodes are split into this network's and all others, and the active slot, selected
 * node and identity all key off the first slot whose node id matches.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.AprsStationIdentity
import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.Node

internal class NetworkHomeNodeStateCombiner(
    private val networkId: String,
    private val model: NetworkHomeViewModel,
) {
    suspend operator fun invoke(
        s: String,
        list: List<ConnectionSlot>,
        map: Map<String, Identity>,
        map1: Map<String, Identity>,
        map2: Map<String, AprsStationIdentity>,
    ): NetworkHomeViewModel.NodeState {
        val nodes = list.mapNotNull { it.node }
        val thisNetwork = nodes.filter { it.networkId == networkId }
        // Prefer the connected slot's node; otherwise fall back to a known node of this network.
        val selected = list.firstOrNull { it.node?.id == s }?.node ?: thisNetwork.firstOrNull { it.id == s }
        return NetworkHomeViewModel.NodeState(
            s,
            list.firstOrNull { it.node?.id == s },
            selected,
            thisNetwork,
            nodes.filter { it.networkId != networkId },
            list.firstOrNull { it.node?.id == s }?.node?.let { activeNode ->
                model.identityOf(activeNode, map, map1)
            },
        )
    }
}
