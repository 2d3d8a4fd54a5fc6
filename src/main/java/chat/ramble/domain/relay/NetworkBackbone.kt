/*
 * Finds the densest mutually connected group of infrastructure contacts for one protocol.
 * contactIds turns hex endpoints from neighbour edges and routes into directed contact-id links,
 * caching each resolution, and passes them to maxCore. maxCore keeps only pairs seen in both
 * directions and peels low-degree nodes level by level, returning the last non-empty core.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactCategory
import chat.ramble.domain.model.NeighborEdge
import chat.ramble.domain.model.NodeProtocol

/**
 * The network backbone: the connectivity core of the infrastructure contacts. Edges and
 * routes resolve hex → contact, then the max-core is taken over the mutual links. A link
 * counts only when both directions were seen.
 */
object NetworkBackbone {
    /** Only edges seen within the last 30 days count. */
    const val WINDOW_MS = 30L * 86_400_000L

    /**
     * The connectivity **max-core** of the mutual links, as contact ids.
     *
     * Nodes are repeatedly peeled while their degree is below k, for k = 1, 2, …; the
     * result is the last non-empty remainder, i.e. the core at the highest k reached.
     */
    fun maxCore(links: Collection<Pair<String, String>>): Set<String> {
        // The set removes duplicate links, so repeated sightings of the same direction add no
        // extra degree.
        val pairs = links.toSet()
        // Neighbours of a node = those it has a mutual link to (both directions observed).
        val adj = HashMap<String, HashSet<String>>()
        for ((a, b) in pairs) {
            // Self-loops are ignored.
            if (a == b) continue
            // Because both (a, b) and (b, a) are present, each of them adds the other, so the
            // adjacency is symmetric.
            if (pairs.contains(b to a)) {
                adj.getOrPut(a) { HashSet() }.add(b)
            }
        }
        if (adj.isEmpty()) return emptySet()
        val degOf = HashMap<String, Int>().apply {
            for ((n, ns) in adj) this[n] = ns.size
        }
        var remaining = HashSet(adj.keys)
        var best: Set<String> = emptySet()
        var k = 1
        while (remaining.isNotEmpty()) {
            // Worked example: A, B and C are mutually linked and D links only to A. At k=2 the
            // snapshot is all four nodes and peeling removes D. At k=3 the snapshot is {A, B, C},
            // and peeling then empties the set, so that snapshot is returned.
            best = HashSet(remaining) // the core at level k - 1
            // Peel every node whose remaining degree drops below k.
            val queue = ArrayDeque(remaining.filter { degOf.getValue(it) < k })
            while (queue.isNotEmpty()) {
                val u = queue.removeLast()
                // A node can be queued more than once, so it is only processed if it is still
                // present.
                if (!remaining.remove(u)) continue
                for (v in adj.getValue(u)) {
                    if (v in remaining) {
                        val d = degOf.getValue(v) - 1
                        degOf[v] = d
                        if (d < k) queue.addLast(v)
                    }
                }
            }
            k++
        }
        return best
    }

    /**
     * Core contacts (of [protocol]) in [edges] + [routes]. Only infrastructure contacts in
     * [restrictToContactIds] are counted; endpoints matching any of [ownHexes] are skipped.
     */
    fun contactIds(
        protocol: NodeProtocol,
        edges: List<NeighborEdge>,
        routes: List<List<String>>,
        contacts: List<Contact>,
        restrictToContactIds: Set<String>,
        ownHexes: Set<String>,
        nowMs: Long,
    ): Set<String> {
        val protoContacts = contacts.filter { it.id in restrictToContactIds && it.protocol == protocol }
        // Misses are cached as null so a hex that does not resolve is not looked up again.
        val resolved = HashMap<String, String?>() // hex → contact id, or null
        fun resolve(hex: String): String? = resolved.getOrPut(hex) {
            val lc = hex.lowercase()
            when {
                // An own id matches when either it or the hex is a prefix of the other.
                ownHexes.any { own -> own.startsWith(lc) || lc.startsWith(own) } -> null
                // MeshCore hex ids shorter than four characters are never resolved.
                protocol == NodeProtocol.MESHCORE && lc.length < 4 -> null
                else -> contactForHex(hex, protocol, protoContacts)
                    ?.takeIf { it.category == ContactCategory.INFRASTRUCTURE }?.id
            }
        }

        // Keep only edges seen within the window.
        val cutoff = nowMs - WINDOW_MS
        val links = ArrayList<Pair<String, String>>()
        for (e in edges) {
            if (e.lastSeenMs < cutoff) continue
            // If either endpoint fails to resolve, the whole link is dropped.
            links.add((resolve(e.fromHex) ?: continue) to (resolve(e.toHex) ?: continue))
        }
        for (route in routes) {
            // Each pair of consecutive hops becomes a directed link. A mutual link still needs the
            // reverse direction, from another edge or route.
            for ((a, b) in route.zipWithNext()) {
                links.add((resolve(a) ?: continue) to (resolve(b) ?: continue))
            }
        }
        return maxCore(links)
    }
}
