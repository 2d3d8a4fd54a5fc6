package chat.ramble.domain.relay

/** Per-link aggregate collected while walking every relayed route. */
internal class CombinedLinkAgg(
    val direction: PathDirection,
    var weight: Double = 0.0,
    var count: Int = 0,
    var lastSeenMs: Long = Long.MIN_VALUE,
    var highlighted: Boolean = false,
    val snrs: MutableList<Float> = ArrayList(),
)
