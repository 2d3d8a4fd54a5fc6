package chat.ramble.domain.relay

/**
 * Per-route aggregate for the combined view.
 *
 * `hiddenMin`/`hiddenMax` bound the number of hidden hops seen for the route.
 * `linkSnrs[i]` collects SNRs for the link `wide[i]→wide[i+1]`.
 */
internal class CombinedRouteAgg(
    var weight: Double,
    var count: Int,
    var wide: MutableList<String?>,
    var hiddenMin: Int,
    var hiddenMax: Int,
    var lastSeenMs: Long,
    val linkSnrs: MutableList<MutableList<Float>>,
    var highlighted: Boolean = false,
    var confirmed: Boolean = false,
)
