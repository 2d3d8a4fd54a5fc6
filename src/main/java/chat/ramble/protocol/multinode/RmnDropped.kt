/*
 * Converts a per-slot drop report to and from four tagged fields, using the same field numbers in
 * write and read.
 */
package chat.ramble.protocol.multinode

/** How many items of a tier were dropped for a slot, and when the oldest of them was lost. */
data class RmnDropped(val slotUid: Long, val tier: RmnTier, val count: Int, val oldestLostUnixMs: Long) {
    internal fun write(w: RmnWriter) { w.fixed64(1, slotUid); w.uint(2, tier.wire.toLong()); w.uint(3, count.toLong()); w.uint(4, oldestLostUnixMs) }
    companion object {
        fun read(b: ByteArray): RmnDropped {
            // Without field 2 the tier stays MESSAGES, and other missing fields stay zero.
            var slotUid = 0L; var tier: RmnTier = RmnTier.MESSAGES; var count = 0; var oldestLostUnixMs = 0L
            val r = RmnReader(b)
            while (true) {
                // Reading stops at a negative field number, unknown fields are skipped, and a
                // repeated field overwrites the earlier value.
                val f = r.next(); if (f < 0) break
                when (f) {
                    1 -> slotUid = r.fixed64()
                    2 -> tier = RmnTier.of(r.int())
                    3 -> count = r.int()
                    4 -> oldestLostUnixMs = r.varint()
                    else -> r.skip()
                }
            }
            return RmnDropped(slotUid, tier, count, oldestLostUnixMs)
        }
    }
}
