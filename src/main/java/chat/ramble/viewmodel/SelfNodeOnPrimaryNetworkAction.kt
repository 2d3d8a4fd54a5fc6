/*
 * Picks the local connected node for a contact by matching the network id of the contact's first
 * presence against the current connection slots.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.Node

/**
 * Resolve the connected node sitting on the same network as the
 * contact's first network presence. Returns null when:
 *  - the contact has no network presence,
 *  - that presence has no networkId, or
 *  - no connected node is on that network.
 */
internal class SelfNodeOnPrimaryNetworkAction {
    operator fun invoke(
        observations: List<ContactNetworkPresence>,
        connections: List<ConnectionSlot>,
    ): Node? {
        // Only the first presence counts. A null networkId there ends the lookup, even if later
        // presences have one.
        val networkId = observations.firstOrNull()?.networkId ?: return null
        // Slots without a node never match. If several slots share the network, the first in list
        // order wins.
        val connected = connections.firstOrNull { it.node?.networkId == networkId }
        return connected?.node
    }
}
