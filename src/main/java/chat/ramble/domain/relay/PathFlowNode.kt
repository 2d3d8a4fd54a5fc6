/*
 * Holds one node of a column-based flow layout: its kind, an optional hop, a weight, a range of
 * hidden hops, staleness and its vertical span from top to bottom.
 */
package chat.ramble.domain.relay

data class PathFlowNode(
    val id: String,
    val column: Int,
    val kind: PathFlowNodeKind,
    val hopKey: String?,
    val displayHop: String?,
    val label: String = "",
    val weight: Double,
    val hiddenHopsMin: Int = 0,
    val hiddenHopsMax: Int = 0,
    val stale: Boolean = false,
    val top: Float,
    val bottom: Float,
)

/** The chip of an ellipsis node: "+3" for three hidden hops, "+2–4" when their count varies. */
fun hiddenHopsLabel(node: PathFlowNode): String =
    if (node.hiddenHopsMin == node.hiddenHopsMax) "+${node.hiddenHopsMin}" else "+${node.hiddenHopsMin}\u2013${node.hiddenHopsMax}"
