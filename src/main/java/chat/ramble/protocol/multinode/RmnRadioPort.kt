/*
 * Encodes a port's capability limits: repeated protocol and bandwidth values, one nested message
 * per frequency range, then scalar limits. read walks the same field numbers and accepts repeated
 * values either packed or as separate entries. read starts the scalars at zero or false, not at
 * the constructor defaults. So bytes lacking field 4 decode to sfMin 0, not 7.
 */
package chat.ramble.protocol.multinode

/**
 * Capabilities of a radio port: supported protocols, frequency ranges, bandwidths,
 * spreading factor range and maximum TX power.
 */
data class RmnRadioPort(
    val protocols: List<RmnProtocol>,
    val freqRanges: List<RmnFreqRange>,
    val bandwidthsHz: List<Int> = emptyList(),
    val sfMin: Int = 7,
    val sfMax: Int = 12,
    val txDbmMax: Int = 22,
    val sharedBySlots: Boolean = true,
) {
    internal fun write(w: RmnWriter) {
        // Each protocol is emitted as its own field-1 entry, so repeated occurrences carry the
        // whole list.
        protocols.forEach { w.optUint(1, it.wire.toLong()) }
        // One length-delimited field-2 message per range, holding minHz in subfield 1 and maxHz in
        // subfield 2.
        freqRanges.forEach { range -> w.message(2) { uint(1, range.minHz); uint(2, range.maxHz) } }
        bandwidthsHz.forEach { w.optUint(3, it.toLong()) }
        w.uint(4, sfMin.toLong())
        w.uint(5, sfMax.toLong())
        w.int32(6, txDbmMax)
        w.bool(7, sharedBySlots)
    }

    companion object {
        fun read(b: ByteArray): RmnRadioPort {
            val protocols = mutableListOf<RmnProtocol>()
            val freqRanges = mutableListOf<RmnFreqRange>()
            val bandwidthsHz = mutableListOf<Int>()
            var sfMin = 0; var sfMax = 0; var txDbmMax = 0; var sharedBySlots = false
            val r = RmnReader(b)
            while (true) {
                val field = r.next()
                if (field < 0) break
                when (field) {
                    // Appends rather than assigns, so separate field-1 entries and packed runs
                    // both accumulate in order.
                    1 -> protocols += r.varints().map { RmnProtocol.of(it.toInt()) }
                    2 -> {
                        // nested frequency range message: 1 = minHz, 2 = maxHz
                        val m = RmnReader(r.bytes())
                        var minHz = 0L
                        var maxHz = 0L
                        while (true) {
                            val sub = m.next()
                            if (sub < 0) break
                            when (sub) {
                                1 -> minHz = m.varint()
                                2 -> maxHz = m.varint()
                                else -> m.skip()
                            }
                        }
                        // A subfield absent from the nested message stays 0L in the range.
                        freqRanges += RmnFreqRange(minHz, maxHz)
                    }
                    3 -> bandwidthsHz += r.varints().map { it.toInt() }
                    4 -> sfMin = r.int()
                    5 -> sfMax = r.int()
                    6 -> txDbmMax = r.int()
                    // Any nonzero varint counts as true.
                    7 -> sharedBySlots = r.bool()
                    else -> r.skip()
                }
            }
            return RmnRadioPort(protocols, freqRanges, bandwidthsHz, sfMin, sfMax, txDbmMax, sharedBySlots)
        }
    }
}
