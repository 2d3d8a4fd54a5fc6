/*
 * Chooses the network and node for reaching a contact as a (networkId, nodeId) pair, or returns
 * null when no connection can be used. A slot counts only when it is connected and not syncing.
 * The network is the contact's last DM network, else the most recently seen presence network that
 * has such a slot. The node is the contact's last node there, else the first usable slot's node.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence

internal fun preferredRouteSource(
    contact: Contact?,
    contactNetworks: List<ContactNetworkPresence>,
    connections: List<ConnectionSlot>,
): Pair<String, String>? {
    // Example: the last DM network "a" has only a syncing slot, and presences "b" (lastSeenMs 5)
    // and "c" (9) both have usable slots, so "c" is chosen.
    val preferredNetworkId = contact?.lastDmNetworkId
        ?.takeIf { networkId -> connections.connectedNodeOn(networkId) != null }
        ?: contactNetworks
            .sortedByDescending(ContactNetworkPresence::lastSeenMs)
            .firstOrNull { networkPresence -> connections.connectedNodeOn(networkPresence.networkId) != null }
            ?.networkId
        ?: return null
    // The saved node is accepted when any usable slot holds that node id, whatever network that
    // slot is on.
    val preferredNodeId = contactNetworks
        .firstOrNull { networkPresence -> networkPresence.networkId == preferredNetworkId }
        ?.lastNodeId
        ?.takeIf { nodeId ->
            connections.any { slot ->
                slot.node?.id == nodeId && slot.isConnected && !slot.isSyncing
            }
        }
        ?: connections.connectedNodeOn(preferredNetworkId)
        ?: return null
    return preferredNetworkId to preferredNodeId
}

/**
 * Returns the node id of the first usable slot on the network, or null when networkId is null or
 * no slot matches.
 */
private fun List<ConnectionSlot>.connectedNodeOn(networkId: String?): String? {
    if (networkId == null) return null
    return firstOrNull { slot ->
        slot.node?.networkId == networkId && slot.isConnected && !slot.isSyncing
    }?.node?.id
}
