/*
 * Hit-tests a drawn path flow, and finds which of a trace route's links have no support in the
 * neighbour graph. unobservedLinks first collects every drawn non-ellipsis link as identity pairs.
 * It then walks the out and back lines pair by pair. Each pair not already drawn is resolved to
 * lowercase hex and checked against the graph's edges, where MeshCore also accepts prefix matches.
 * pathFlowNodeAt stands alone and shares no state with the rest.
 */
package chat.ramble.domain.relay

import kotlin.math.abs

/** The graph node drawn in [column] nearest [xFraction], or null. Ellipsis markers never answer; neighbours answer only when [includeNeighbors]. */
fun pathFlowNodeAt(
    flow: PathFlow,
    column: Int,
    xFraction: Float,
    minHalfWidth: Float = 0.02f,
    includeNeighbors: Boolean = false,
): PathFlowNode? {
    var best: PathFlowNode? = null
    var bestDistance = Float.MAX_VALUE
    for (node in flow.nodes) {
        if (node.column != column) continue
        if (node.kind == PathFlowNodeKind.ELLIPSIS) continue
        if (node.kind == PathFlowNodeKind.NEIGHBOR && !includeNeighbors) continue
        val center = (node.top + node.bottom) / 2f
        // Half the node's span, raised to at least minHalfWidth so a thin node still takes hits: a
        // node from 0.50 to 0.51 gets 0.02, not 0.005, so xFraction 0.52 still lands at distance
        // 0.015 from its centre 0.505.
        val halfWidth = ((node.bottom - node.top) / 2f).coerceAtLeast(minHalfWidth)
        val distance = abs(xFraction - center)
        // The strict less-than means that among equally distant nodes, the first in flow.nodes
        // wins.
        if (distance <= halfWidth && distance < bestDistance) {
            bestDistance = distance
            best = node
        }
    }
    return best
}

/** Positions of links the neighbour graph holds no evidence for. Each leg's consecutive distinct nodes are walked pairwise; a pair the drawn links already connect counts as evidenced. */
fun PathFlowTraceRoute.unobservedLinks(
    flow: PathFlow,
    graph: NeighborGraph,
    localHex: String?,
    contactHex: String?,
    meshCore: Boolean,
): List<TraceSegment> {
    val byId = flow.nodes.associateBy { it.id }
    // Adjacency the drawn links already establish: a pair they connect is evidenced without the neighbour graph.
    val linked = HashSet<String>()
    for (link in flow.links) {
        val from = byId[link.fromId] ?: continue
        val to = byId[link.toId] ?: continue
        if (from.kind == PathFlowNodeKind.ELLIPSIS || to.kind == PathFlowNodeKind.ELLIPSIS) continue
        // Both orientations are stored, so the lookup below matches a pair whichever way the line
        // walks it.
        linked += pathFlowTraceIdentity(from) + ">" + pathFlowTraceIdentity(to)
        linked += pathFlowTraceIdentity(to) + ">" + pathFlowTraceIdentity(from)
    }

    val flagged = mutableListOf<TraceSegment>()
    for ((leg, line) in listOf(TraceLeg.OUT to outLine(flow), TraceLeg.BACK to backLine(flow))) {
        // i is the index of the pair's first node in the line and is what TraceSegment records; a
        // line shorter than two yields no pairs.
        for (i in 0 until line.size - 1) {
            val from = byId[line[i]] ?: continue
            val to = byId[line[i + 1]] ?: continue
            val fromIdentity = pathFlowTraceIdentity(from)
            val toIdentity = pathFlowTraceIdentity(to)
            // Neighbouring nodes with one identity, such as two hops sharing a hop key, form no
            // link to judge.
            if (fromIdentity == toIdentity) continue
            if (fromIdentity + ">" + toIdentity in linked) continue
            // Without a resolvable hex pair there is nothing to check, so it cannot be called.
            val fromHex = pathFlowTraceHex(from, localHex, contactHex) ?: continue
            val toHex = pathFlowTraceHex(to, localHex, contactHex) ?: continue
            if (!pathFlowLinkInGraph(graph, meshCore, fromHex, toHex)) {
                flagged += TraceSegment(leg, i)
            }
        }
    }
    return flagged
}

/**
 * The identities drive both the drawn-link set and the same-node skip, so they must stay
 * consistent between the two uses.
 */
private fun pathFlowTraceIdentity(node: PathFlowNode): String = when (node.kind) {
    PathFlowNodeKind.LOCAL -> "local"
    PathFlowNodeKind.CONTACT -> "contact"
    // Hops sharing a hop key share an identity; other nodes are identified by id.
    PathFlowNodeKind.HOP -> "h:" + (node.hopKey ?: node.id)
    else -> "n:" + node.id
}

/** The lowercase hex a neighbour-graph query matches a drawn node against: the hop's display hex, else its hop key. Null where the graph cannot be queried, which leaves the link unjudged. */
private fun pathFlowTraceHex(node: PathFlowNode, localHex: String?, contactHex: String?): String? {
    val raw = when (node.kind) {
        PathFlowNodeKind.LOCAL -> localHex
        PathFlowNodeKind.CONTACT -> contactHex
        PathFlowNodeKind.HOP -> node.displayHop ?: node.hopKey
        else -> null
    }
    // Lowercasing here pairs with the lowercasing of edge names in pathFlowLinkInGraph; an empty
    // result becomes null and the pair is skipped.
    return raw?.lowercase()?.takeIf { it.isNotEmpty() }
}

/** Whether the graph holds an edge between the two names in either direction. For MeshCore an edge matches a link when either of its names is a prefix of the other's; otherwise names must match exactly. */
private fun pathFlowLinkInGraph(
    graph: NeighborGraph,
    meshCore: Boolean,
    fromHex: String,
    toHex: String,
): Boolean {
    // With MeshCore, edge "a1" matches link "a1b2" and edge "a1b2" matches link "a1", while a
    // one-character edge name never matches.
    fun namesMatch(edge: String, link: String): Boolean = if (!meshCore) {
        edge == link
    } else {
        // A prefix shorter than two characters is too ambiguous to confirm the link.
        edge.length >= 2 && (link.startsWith(edge) || edge.startsWith(link))
    }
    // Each edge is tried in both orientations, so an edge stored as b to a confirms the link a to
    // b.
    return graph.edges.any { edge ->
        val edgeFrom = edge.fromHex.lowercase()
        val edgeTo = edge.toHex.lowercase()
        (namesMatch(edgeFrom, fromHex) && namesMatch(edgeTo, toHex)) ||
            (namesMatch(edgeFrom, toHex) && namesMatch(edgeTo, fromHex))
    }
}
