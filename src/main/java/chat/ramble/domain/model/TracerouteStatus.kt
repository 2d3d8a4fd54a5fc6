package chat.ramble.domain.model

/** Where a traceroute or ping stands: waiting, sent, answered or given up. */
enum class TracerouteStatus {
    PENDING,
    SENT,
    RECEIVED,
    TIMED_OUT,
}
