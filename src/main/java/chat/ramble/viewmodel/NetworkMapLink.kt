package chat.ramble.viewmodel

/** A link between two map positions, with an optional SNR and the time it was last seen. */
data class NetworkMapLink(
    val fromLat: Double,
    val fromLon: Double,
    val toLat: Double,
    val toLon: Double,
    val snrDb: Float?,
    val lastSeenMs: Long,
)
