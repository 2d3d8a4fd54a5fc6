package chat.ramble.domain.relay

/** Tally of how many times the relay with the given hex appeared. */
data class HopCount(val hex: String, val count: Int)
