package chat.ramble.domain.relay

/** Relay count for one hop in one calendar-day bucket. */
data class RelayCountBubble(
    /** UTC midnight bucket start (ms). */
    val bucketStartMs: Long,
    val hop: Int,
    val count: Int,
)
