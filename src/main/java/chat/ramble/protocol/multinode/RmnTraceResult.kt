/*
 * Serializes and parses a trace result as a proto3-style message with field numbers 1 to 10. write
 * sends each property through RmnWriter, and read walks the same numbers with RmnReader,
 * rebuilding the object one field at a time with copy. A scalar that appears more than once keeps
 * its last value, while hops and SNR values accumulate across repeated occurrences.
 */
package chat.ramble.protocol.multinode

// --- Trace -------------------------------------------------------------------

/** Trace result summary. */
data class RmnTraceResult(
    val reqId: Int,
    val slotUid: Long,
    val hopsOut: List<RmnHop>,
    val hopsBack: List<RmnHop>,
    val tag: Long? = null,
    /** Path hashes. */
    val path: ByteArray = ByteArray(0),
    val pathHashSize: Int = 0,
    val snrs: List<Float> = emptyList(),
    val finalSnrDb: Float? = null,
    val seq: Long = 0,
) {
    internal fun write(w: RmnWriter) {
        w.uint(1, reqId)
        w.fixed64(2, slotUid)
        w.hops(3, hopsOut)
        w.hops(4, hopsBack)
        // optUint writes even a zero tag, so null and 0 stay distinct after read; finalSnrDb on
        // field 9 behaves the same through optFloat.
        w.optUint(5, tag)
        w.bytes(6, path)
        w.uint(7, pathHashSize)
        w.packedFloats(8, snrs)
        w.optFloat(9, finalSnrDb)
        w.uint(10, seq)
    }

    companion object {
        fun read(b: ByteArray): RmnTraceResult {
            var out = RmnTraceResult(0, 0, emptyList(), emptyList())
            val hOut = ArrayList<RmnHop>()
            val hBack = ArrayList<RmnHop>()
            val snrs = ArrayList<Float>()
            RmnReader(b).let { r ->
                while (true) {
                    val next = r.next()
                    if (next < 0) break
                    when (next) {
                        1 -> out = out.copy(reqId = r.int())
                        2 -> out = out.copy(slotUid = r.fixed64())
                        // Each occurrence of field 3 or 4 carries one hop, decoded by readHop and
                        // appended to its list.
                        3 -> hOut += readHop(r.bytes())
                        4 -> hBack += readHop(r.bytes())
                        5 -> out = out.copy(tag = r.uint32())
                        6 -> out = out.copy(path = r.bytes())
                        7 -> out = out.copy(pathHashSize = r.int())
                        8 -> r.readFloats(snrs)
                        9 -> out = out.copy(finalSnrDb = r.float())
                        10 -> out = out.copy(seq = r.varint())
                        else -> r.skip()
                    }
                }
            }
            // The three lists are filled in place during the loop and attached once here,
            // replacing the empty defaults.
            return out.copy(hopsOut = hOut, hopsBack = hBack, snrs = snrs)
        }
    }
}
