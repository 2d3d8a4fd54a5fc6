package chat.ramble.domain.relay

/** One repeater sighting in an observation, with its hop distance to the path end. */
data class RelaySighting(
    val timestampMs: Long,
    val hop: Int,
)
