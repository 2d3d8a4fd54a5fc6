package chat.ramble.domain.model

/** One node on the path. [snrDb] is null when no SNR was recorded. */
data class RouteHop(
    val hexId: String,
    val snrDb: Float?,
)
