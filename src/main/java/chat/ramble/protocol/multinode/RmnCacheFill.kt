/*
 * Records one tier's used count, capacity and oldest timestamp, and round-trips them through the
 * same field-numbered write and read scheme. read starts from MESSAGES with zero values, so any
 * field that is absent keeps that default.
 */
package chat.ramble.protocol.multinode

/** Per-tier capacity snapshot. */
data class RmnCacheFill(
    val tier: RmnTier,
    val used: Int,
    val capacity: Int,
    val oldestUnixMs: Long,
) {
    internal fun write(w: RmnWriter) {
        w.uint(1, tier.wire)
        w.uint(2, used)
        w.uint(3, capacity)
        // The millisecond timestamp goes out as a varint, which keeps its full 64-bit value.
        w.uint(4, oldestUnixMs)
    }

    companion object {
        fun read(b: ByteArray): RmnCacheFill {
            var o = RmnCacheFill(RmnTier.MESSAGES, 0, 0, 0)
            val r = RmnReader(b)
            while (true) {
                val f = r.next()
                if (f < 0) return o
                when (f) {
                    1 -> o = o.copy(tier = RmnTier.of(r.int()))
                    2 -> o = o.copy(used = r.int())
                    3 -> o = o.copy(capacity = r.int())
                    // The timestamp is read with varint rather than int, so values beyond 32 bits
                    // are not truncated.
                    4 -> o = o.copy(oldestUnixMs = r.varint())
                    else -> r.skip()
                }
            }
        }
    }
}
