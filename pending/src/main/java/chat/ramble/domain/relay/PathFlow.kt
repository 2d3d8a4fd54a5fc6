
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
