package chat.ramble.domain.relay

/** Result of a trace: when it arrived and its round-trip time. */
data class TraceAnswer(val timestampMs: Long, val roundTripMs: Long)
