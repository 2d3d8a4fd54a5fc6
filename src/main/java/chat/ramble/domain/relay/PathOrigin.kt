/*
 * Labels a relay path by its source: recorded, trace-confirmed, or one of three suggestion kinds.
 */
package chat.ramble.domain.relay

/**
 * Where a path came from: saved, observed, trace-confirmed or one of the suggested kinds.
 */
enum class PathOrigin {
    SAVED,
    OBSERVED,
    TRACE_CONFIRMED,
    SUGGESTED_REVERSED_INBOUND,
    SUGGESTED_GRAPH,
    SUGGESTED_BETTER,
}
