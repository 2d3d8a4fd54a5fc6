/*
 * Holds one direction's relay-path picture as nodes, links, routes and summary counts, and can
 * turn its highlighted outbound route into a saved line with numbered stop positions. EMPTY is the
 * blank value, and isEmpty reports whether there are no nodes.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.GeoPosition

data class PathFlow(
    val nodes: List<PathFlowNode>,
    val links: List<PathFlowLink>,
    val direction: PathDirection,
    val columnCount: Int,
    val routeCount: Int,
    val hiddenRouteCount: Int,
    val observationCount: Int,
    val elidedRouteCount: Int,
    val coverage: Float,
    val routes: List<PathFlowRoute> = emptyList(),
) {
    /**
     * True if any node is an ellipsis placeholder.
     */
    val hasEllipsis: Boolean get() = nodes.any { it.kind == PathFlowNodeKind.ELLIPSIS }
    fun isEmpty(): Boolean = nodes.isEmpty()

    /**
     * Returns the highlighted outbound route as a saved line.
     *
     * Local and contact nodes are the endpoints, never repeaters. The route's nodes are
     * taken in reverse order; an ellipsis node stands for the route's hidden hops (at
     * least one), so the saved path keeps its gap.
     */
    fun savedOutboundLine(): PathFlowSavedLine? {
        val route = routes.firstOrNull {
            it.direction == PathDirection.OUTBOUND && it.highlighted
        } ?: return null
        // Returns null unless both a local and a contact node exist, since they become the saved
        // line's two ends.
        val localId = nodes.firstOrNull { it.kind == PathFlowNodeKind.LOCAL }?.id ?: return null
        val contactId = nodes.firstOrNull { it.kind == PathFlowNodeKind.CONTACT }?.id
            ?: return null
        val nodeById = nodes.associateBy { it.id }
        val repeaterIds = route.nodeIds.reversed()
        val stops = mutableListOf<PathFlowSavedStop>()
        var coordinate = 1
        repeaterIds.forEach { id ->
            val hops = if (nodeById[id]?.kind == PathFlowNodeKind.ELLIPSIS) {
                route.hiddenHops.coerceAtLeast(1)
            } else {
                0
            }
            stops.add(PathFlowSavedStop(nodeId = id, firstNumber = coordinate, hiddenHops = hops))
            // Each stop advances the position by at least one. For example, reversed stops B, E
            // (ellipsis with three hidden hops) and A get coordinates 1, 2 and 5.
            coordinate += hops.coerceAtLeast(1)
        }
        return PathFlowSavedLine(
            nodeIds = listOf(localId) + repeaterIds + contactId,
            stops = stops,
            confirmed = route.confirmed,
        )
    }

    companion object {
        /**
         * Blank flow with zero counts and no routes. Its INBOUND direction is only a placeholder.
         */
        val EMPTY = PathFlow(
            nodes = emptyList(),
            links = emptyList(),
            direction = PathDirection.INBOUND,
            columnCount = 0,
            routeCount = 0,
            hiddenRouteCount = 0,
            observationCount = 0,
            elidedRouteCount = 0,
            coverage = 0f,
        )
    }
}

/**
 * This flow with each link labelled by the distance between its two nodes, as [format] writes it;
 * a link with an end that has no position keeps no label.
 */
fun PathFlow.withLinkDistances(
    positionOf: (PathFlowNode) -> GeoPosition?,
    format: (GeoPosition, GeoPosition) -> String,
): PathFlow {
    val byId = nodes.associateBy { it.id }
    return copy(
        links = links.map { link ->
            val from = byId[link.fromId]?.let(positionOf)
            val to = byId[link.toId]?.let(positionOf)
            link.copy(distanceLabel = if (from != null && to != null) format(from, to) else null)
        },
    )
}
