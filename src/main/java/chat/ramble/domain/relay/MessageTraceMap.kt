package chat.ramble.domain.relay

/** A message trace rendered as map-ready polylines. */
data class MessageTraceMap(
    val legs: List<MessageTraceMapLeg>,
    val nodeCount: Int,
    val placedCount: Int,
)
