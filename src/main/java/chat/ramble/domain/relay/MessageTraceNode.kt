package chat.ramble.domain.relay

/** One signpost in a traced message's journey: who carried it, and how well heard. */
data class MessageTraceNode(val token: String, val snrDb: Float?)
