/*
 * Adapters for neighbor-graph work: edge lists are wrapped into a NeighborGraph, and
 * presenceWithDistances forwards its inputs to withGraphDistances and returns that map.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.NeighborEdge
import chat.ramble.domain.relay.NeighborGraph
import chat.ramble.domain.relay.withGraphDistances

/**
 * Passes the receiver list straight to the NeighborGraph constructor; NeighborGraphCollector calls
 * this once per emitted list.
 */
internal fun List<NeighborEdge>.toNeighborGraph(): NeighborGraph = NeighborGraph(this)

/**
 * Adds the neighbor graph distances to the presence map. The distances are measured from
 * [selfHex] on [currentNetworkId].
 */
private suspend fun presenceWithDistances(selfHex: String, currentNetworkId: String, contactPresence: Map<String, ContactNetworkPresence>, neighborGraph: NeighborGraph, contacts: List<Contact>): Map<String, ContactNetworkPresence> = contactPresence.withGraphDistances(neighborGraph, selfHex, currentNetworkId, contacts)
