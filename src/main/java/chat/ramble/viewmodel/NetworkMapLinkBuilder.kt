/*
 * Converts directed neighbor edges into undirected map links for one network. Contacts seen on
 * netId are first indexed by lowercased hex, then edges are grouped by their sorted lowercased
 * endpoint pair, and each group becomes at most one link.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NeighborEdge

/**
 * Turns the neighbor edges into map links between the two contacts each edge joins. Both
 * directions of an edge share one link. A link is only drawn when both ends are known contacts
 * with a [Contact.position]. Its SNR is the mean of the reported values, and its last-seen time
 * is the latest one among the edges.
 */
internal suspend fun buildNetworkMapLinks(
    netId: String,
    edges: List<NeighborEdge>,
    networksByHex: Map<String, Set<String>>,
    contacts: List<Contact>,
): List<NetworkMapLink> {
    // The index key is lowercased so that edge hex in any case finds its contact.
    val contactByHex = contacts
        .asSequence()
        .filter { networksByHex[it.hexUserId]?.contains(netId) == true }
        .associateBy { it.hexUserId.lowercase() }
    // Sorting the pair makes both directions share a key, e.g. "b1"→"a0" and "a0"→"b1" both group
    // under ["a0", "b1"].
    return edges
        .groupBy { edge ->
            listOf(
                edge.fromHex.lowercase(),
                edge.toHex.lowercase(),
            )
                .sorted()
        }
        .mapNotNull { (keys, directedEdges) ->
            // `keys` is the canonical `[low, high]` pair the group-by key actually carries, so
            // the two ends are read from it directly rather than re-derived from whichever edge
            // happens to list one of them first.
            val lowPosition = contactByHex[keys[0]]?.position
            val highPosition = contactByHex[keys[1]]?.position
            // Edges with a null snrMean are skipped, and if none has a value the SNR is null
            // instead of an average of nothing; groups are never empty, so maxOf cannot throw.
            if (lowPosition != null && highPosition != null) {
                NetworkMapLink(
                    lowPosition.latitude,
                    lowPosition.longitude,
                    highPosition.latitude,
                    highPosition.longitude,
                    directedEdges
                        .mapNotNull { it.snrMean }
                        .let { values -> values.takeIf { it.isNotEmpty() }?.average()?.toFloat() },
                    directedEdges.maxOf { it.lastSeenMs },
                )
            } else {
                // A pair with either end unknown or without a position yields no link.
                null
            }
        }
}
