package chat.ramble.domain.relay

// A route's hop keys in one direction, together with its aggregate.
internal class CombinedRouteChain(
    val direction: PathDirection,
    val hopKeys: List<String?>,
    val agg: CombinedRouteAgg,
)
