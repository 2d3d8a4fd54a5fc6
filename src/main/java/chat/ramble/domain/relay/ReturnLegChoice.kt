package chat.ramble.domain.relay

/** How the return leg of a trace is filled in. */
enum class ReturnLegChoice {
    /** Reverse of the outbound leg. */
    REVERSE_OF_OUTBOUND,
    /** Follow a known inbound path. */
    KNOWN_INBOUND,
}
