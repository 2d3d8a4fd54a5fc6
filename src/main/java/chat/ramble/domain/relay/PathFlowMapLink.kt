/*
 * Holds one directed map span with signal, staleness and highlight state; its key matches the one
 * buildPathFlowMap uses.
 */
package chat.ramble.domain.relay

/**
 * A single map span between two placed nodes; either endpoint may be an interpolated position.
 */
data class PathFlowMapLink(
    val fromId: String,
    val toId: String,
    val direction: PathDirection,
    val snrDb: Float?,
    val stale: Boolean,
    val highlighted: Boolean,
) {
    val key: String get() = linkKey(fromId, toId, direction)
}
