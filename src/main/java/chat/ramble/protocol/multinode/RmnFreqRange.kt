package chat.ramble.protocol.multinode

/** A contiguous frequency range in Hz. */
data class RmnFreqRange(val minHz: Long, val maxHz: Long)
