package chat.ramble.domain.relay

/**
 * A confirmed trace observation: its hops, when it was confirmed and the round-trip time, if known.
 */
data class ConfirmedTraceObservation(
  val hops: List<String>,
  val confirmedMs: Long,
  val roundTripMs: Long?,
)
