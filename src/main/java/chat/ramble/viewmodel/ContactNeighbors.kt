package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Node
import chat.ramble.domain.relay.NeighborGraph
import chat.ramble.domain.relay.PathFlowNeighbor
import chat.ramble.domain.relay.neighborsOfContact
import chat.ramble.util.currentTimeMs

/**
 * Finds graph neighbors of a contact, using the current time on every call. A null contact gives
 * an empty list, and a null local node passes a null hex id.
 */
internal fun contactNeighbors(
    base: Contact?,
    graph: NeighborGraph,
    localNode: Node?,
): List<PathFlowNeighbor> =
    base?.let {
        graph.neighborsOfContact(
            it,
            localNode?.hexId,
            currentTimeMs(),
        )
    } ?: emptyList()
