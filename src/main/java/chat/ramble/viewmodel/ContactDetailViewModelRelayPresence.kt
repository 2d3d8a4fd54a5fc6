/*
 * Passes the base per-contact presence map through withGraphDistances with the neighbor graph and
 * the contacts. The active node's hex id and network id are the reference point. With no active
 * node, both are passed as null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.Node
import chat.ramble.domain.relay.NeighborGraph
import chat.ramble.domain.relay.withGraphDistances

internal suspend fun relayPresenceByContactId(
    basePresence: Map<String, ContactNetworkPresence>,
    graph: NeighborGraph,
    contacts: List<Contact>,
    activeNode: Node?,
): Map<String, ContactNetworkPresence> =
    basePresence.withGraphDistances(
        graph,
        activeNode?.hexId,
        activeNode?.networkId,
        contacts,
    )
