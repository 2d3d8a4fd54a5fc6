/*
 * Adds neighbor-graph distances to each contact's network presence, measured from the selected
 * node within its network.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Node
import chat.ramble.domain.relay.NeighborGraph
import chat.ramble.domain.relay.withGraphDistances

private fun relayPresenceByContactId(
    presenceByContactId: Map<String, ContactNetworkPresence>,
    networkGraph: NeighborGraph,
    contactsForPresence: List<Contact>,
    selectedNode: Node?,
): Map<String, ContactNetworkPresence> =
    presenceByContactId.withGraphDistances(
        graph = networkGraph,
        ownerNodeId = selectedNode?.hexId,
        selectedNetworkId = selectedNode?.network?.id,
        contacts = contactsForPresence,
    )
