/*
 * Pairs a saved line's ordered node ids with its labelled stops and whether the line is confirmed.
 */
package chat.ramble.domain.relay

data class PathFlowSavedLine(
    val nodeIds: List<String>,
    val stops: List<PathFlowSavedStop>,
    val confirmed: Boolean,
)
