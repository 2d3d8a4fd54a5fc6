/*
 * Describes one directed route as ordered node ids, with a weight and flags for highlighting,
 * ellipsis, hidden hops and confirmation.
 */
package chat.ramble.domain.relay

data class PathFlowRoute(
    val direction: PathDirection,
    val nodeIds: List<String>,
    val weight: Double,
    val highlighted: Boolean,
    val hasEllipsis: Boolean,
    val hiddenHops: Int = 0,
    val confirmed: Boolean = true,
)
