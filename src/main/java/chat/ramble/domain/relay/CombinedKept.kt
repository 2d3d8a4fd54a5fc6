package chat.ramble.domain.relay

// Routes kept for the combined view, with the kept and total weights and counts.
internal class CombinedKept(
    val entries: List<Pair<List<String?>, CombinedRouteAgg>>,
    val keptWeight: Double,
    val totalWeight: Double,
    val totalCount: Int,
    val routeTotal: Int,
)
