/*
 * Holds a relay traffic map's nodes, links and direction-tagged routes, and works out which link
 * keys to highlight when one link is picked: every hop of each same-direction route that runs
 * through that link.
 *
 * Turns a path flow into map geometry. Each route becomes a chain running from the contact to the
 * local node, or the reverse. Nodes with coordinates are placed first; missing nodes are then
 * filled by interpolating along chains, heaviest route first. Consecutive placed nodes are joined
 * into links keyed by direction and endpoints, and only nodes on some link are output.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.interpolatePositions

/** Full relay traffic pattern: links plus ordered routes per direction.
 *
 * Routes are ordered sequences of node ids, each tagged with its direction.
 */
data class PathFlowMap(
    val nodes: List<PathFlowMapNode>,
    val links: List<PathFlowMapLink>,
    val routes: List<Pair<PathDirection, List<String>>>,
) {
    /** Keys of all hops of every route in the link's direction that contains the link, plus the link's own key. */
    fun highlightFor(link: PathFlowMapLink): Set<String> {
        val keys = HashSet<String>()
        for ((direction, hops) in routes) {
            if (direction != link.direction) continue
            // A route matches only where fromId is directly followed by toId, so hops [A, B, C]
            // match link A→B but not B→A or A→C.
            val isForThisLink = hops.zipWithNext().any { (a, b) -> a == link.fromId && b == link.toId }
            if (!isForThisLink) continue
            val key = { a: String, b: String -> linkKey(a, b, direction) }
            hops.zipWithNext().mapTo(keys) { (a, b) -> key(a, b) }
        }
        // The link's own key is always added, so the set is never empty even when no route passes
        // through the link.
        keys.add(link.key)
        return keys
    }

    companion object {
        val EMPTY = PathFlowMap(emptyList(), emptyList(), emptyList())
    }
}

/**
 * Direction is part of the key, so inbound and outbound spans between the same two nodes stay
 * separate links.
 */
internal fun linkKey(fromId: String, toId: String, direction: PathDirection): String =
    "$direction|$fromId|$toId"

/**
 * Folds the ordered [PathFlow] into per-link segments with per-node coordinates.
 * [placeOf] resolves a node's pin position (`null` ⇒ no placeable coordinate) and the contact
 * attached to that node.
 */
fun buildPathFlowMap(
    flow: PathFlow,
    placeOf: (PathFlowNode) -> Pair<GeoPosition?, Contact?>,
): PathFlowMap {
    if (flow.isEmpty()) return PathFlowMap.EMPTY
    val nodesById = flow.nodes.associateBy { it.id }
    // Both a contact node and a local node are required, since every chain is anchored at them.
    val contact = flow.nodes.firstOrNull { it.kind == PathFlowNodeKind.CONTACT } ?: return PathFlowMap.EMPTY
    val local = flow.nodes.firstOrNull { it.kind == PathFlowNodeKind.LOCAL } ?: return PathFlowMap.EMPTY

    // Resolve each node's position and contact once.
    val resolved = flow.nodes.associate { it.id to placeOf(it) }
    val directNodes = resolved.filterValues { it.first != null }.mapValues { it.value.first!! }
    // With fewer than two placed nodes there is nothing to interpolate between or link.
    if (directNodes.size < 2) return PathFlowMap.EMPTY

    // Heavier routes go first, so they place interpolated nodes and order the links.
    val sortedRoutes = flow.routes.sortedByDescending { it.weight }

    data class Chain(val direction: PathDirection, val ids: List<String>, val highlighted: Boolean)
    val chains = sortedRoutes.map { route ->
        val intermediates = route.nodeIds.filter { id ->
            val kind = nodesById[id]?.kind
            // Ids with no matching node have a null kind and are kept.
            kind != PathFlowNodeKind.ELLIPSIS && kind != PathFlowNodeKind.INTERNET
        }
        /**
         * Route ids are read as running contact to local: [r1, r2] gives [contact, r1, r2, local]
         * inbound and [local, r2, r1, contact] outbound.
         */
        val ordered = if (route.direction == PathDirection.INBOUND) {
            listOf(contact.id) + intermediates + local.id
        } else {
            listOf(local.id) + intermediates.reversed() + contact.id
        }
        Chain(route.direction, ordered, route.highlighted)
    }

    // Seed every direct node uninterpolated; the rest stay absent until an in-order chain fills them.
    val nodePositions = HashMap<String, Pair<GeoPosition, Boolean>>()
    for ((id, pos) in directNodes) nodePositions[id] = pos to false

    fun readySlot(id: String): GeoPosition? = nodePositions[id]?.first

    for (chain in chains) {
        val ids = chain.ids
        // Chains whose ids are all placed already have nothing to fill.
        if (ids.isEmpty() || ids.none { it !in nodePositions }) continue
        val filled = interpolatePositions(ids.map { readySlot(it) })
        if (filled.isEmpty()) continue
        // The filled list is read by index, so it must align with ids; only unplaced ids are
        // written, so a heavier chain's placement is never overwritten.
        ids.forEachIndexed { index, id ->
            if (id !in nodePositions) {
                val point = filled[index]
                nodePositions[id] = GeoPosition(point.latitude, point.longitude) to true
            }
        }
    }

    val routeByKey = flow.links.associateBy { linkKey(it.fromId, it.toId, it.direction) }

    val linkAccum = LinkedHashMap<String, PathFlowMapLink>()
    for (chain in chains) {
        val ids = chain.ids
        val direction = chain.direction
        val highlighted = chain.highlighted
        for ((from, to) in ids.zipWithNext()) {
            // An endpoint stays unplaced when its chain's interpolation returned nothing, and the
            // span is dropped.
            if (from !in nodePositions || to !in nodePositions) continue
            val key = linkKey(from, to, direction)
            val existing = routeByKey[key]
            val prior = linkAccum[key]
            // LinkedHashMap keeps a key's first insertion slot, so link order follows the heaviest
            // route; a shared span is highlighted if any chain is.
            linkAccum[key] = PathFlowMapLink(
                fromId = from,
                toId = to,
                direction = direction,
                snrDb = existing?.medianSnrDb,
                stale = existing?.stale ?: false,
                highlighted = (prior?.highlighted ?: false) || highlighted,
            )
        }
    }

    // Every link endpoint passed the placement check, so getValue below cannot miss.
    val usedNodeIds = linkAccum.values.flatMap { listOf(it.fromId, it.toId) }.toSet()
    val outNodes = flow.nodes.filter { it.id in usedNodeIds }.map { node ->
        val (pos, isInterpolated) = nodePositions.getValue(node.id)
        PathFlowMapNode(node.id, node.kind, node.label, pos.latitude, pos.longitude, isInterpolated, resolved[node.id]?.second)
    }

    // Routes list every chain, including ones that produced no links.
    return PathFlowMap(
        nodes = outNodes,
        links = linkAccum.values.toList(),
        routes = chains.map { it.direction to it.ids },
    )
}
