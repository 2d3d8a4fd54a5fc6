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
        activeNodeId: String,
        slots: List<ConnectionSlot>,
        identities: Map<String, Identity>,
        meshcoreIdentities: Map<String, Identity>,
        aprsIdentityByNetwork: Map<String, AprsStationIdentity>,
    ): NetworkHomeViewModel.NodeState {
        val nodes = slots.mapNotNull { it.node }
        val thisNetwork = nodes.filter { it.networkId == networkId }
        // Prefer the connected slot's node; otherwise fall back to a known node of this network.
        val selected = slots.firstOrNull { it.node?.id == activeNodeId }?.node ?: thisNetwork.firstOrNull { it.id == activeNodeId }
        return NetworkHomeViewModel.NodeState(
            activeNodeId,
            slots.firstOrNull { it.node?.id == activeNodeId },
            selected,
            thisNetwork,
            nodes.filter { it.networkId != networkId },
            slots.firstOrNull { it.node?.id == activeNodeId }?.node?.let { activeNode ->
                model.identityOf(activeNode, identities, meshcoreIdentities)
            },
        )
    }
}
