package chat.ramble.domain.model

/** A return path: its [hops] and the received SNR [rxSnr], if any. */
data class ReturnPath(
    val hops: List<RouteHop>,
    val rxSnr: Float?,
)
