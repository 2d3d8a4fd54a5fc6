package chat.ramble.domain.relay

/** Vertical extent of a lane within a column. */
data class PathFlowLane(
    val column: Int,
    val top: Float,
    val bottom: Float
)
