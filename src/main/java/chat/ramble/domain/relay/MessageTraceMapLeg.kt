package chat.ramble.domain.relay

/** One outbound or return leg of a traced message. */
data class MessageTraceMapLeg(
    val points: List<MessageTraceMapPoint>,
    val snrs: List<Float?>,
    val isReturn: Boolean,
)
