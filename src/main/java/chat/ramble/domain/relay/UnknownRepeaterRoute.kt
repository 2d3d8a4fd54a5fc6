package chat.ramble.domain.relay

/**
 * A route through repeaters that are not known contacts, grouped by its
 * trailing nodes.
 *
 * An empty [tail] marks a direct route.
 */
data class UnknownRepeaterRoute(
    val id: String,
    val tail: List<String>,
    val count: Int,
    val lastSeenMs: Long,
    val plan: TracePlan?,
    val problem: String?,
    val lastAnswered: TraceAnswer?
) {
    /** True when the route has no trailing nodes. */
    val isDirect: Boolean get() = tail.isEmpty()
}
