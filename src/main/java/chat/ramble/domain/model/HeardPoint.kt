package chat.ramble.domain.model

/** One point on a heard path. [isInterpolated] marks a point placed
 *  along the line rather than a known position. */
data class HeardPoint(
    val latitude: Double,
    val longitude: Double,
    val isInterpolated: Boolean,
)
