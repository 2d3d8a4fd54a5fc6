package chat.ramble.domain.relay

/** Traffic on the inspected link during one day: packets in each direction and the number of nodes. */
data class PathLinkDay(
    val startMs: Long,
    val forwardPackets: Int,
    val backwardPackets: Int,
    val nodes: Int,
)
