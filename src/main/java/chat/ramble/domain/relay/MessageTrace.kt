package chat.ramble.domain.relay

/** A traced message reconstructed as its ordered relay journey. */
data class MessageTrace(
    val legs: List<MessageTraceLeg>,
    val roundTripMs: Long?,
    val isHopList: Boolean,
)
