package chat.ramble.domain.relay

/** A hop slot on one leg of a trace: leg=OUT/BACK, index = hop slot. */
data class TraceSegment(val leg: TraceLeg, val index: Int)
