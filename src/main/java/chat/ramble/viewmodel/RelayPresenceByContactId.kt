/*
 * Adds graph distances to the network's relay presence map by passing the relay graph, the source
 * and target node ids and the network's contacts to withGraphDistances, and returns that
 * extension's result unchanged.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.relay.NeighborGraph
import chat.ramble.domain.relay.withGraphDistances

internal suspend fun ChatViewModel.relayPresenceByContactId(
    relayPresenceByContactIdInNetwork: Map<String, ContactNetworkPresence>,
    relayGraphInNetwork: NeighborGraph,
    currentNetworkContacts: List<Contact>,
    source: String?,
    target: String?,
): Map<String, ContactNetworkPresence> = relayPresenceByContactIdInNetwork.withGraphDistances(
    graph = relayGraphInNetwork,
    selfHex = source,
    networkId = target,
    contacts = currentNetworkContacts,
)
