/*
 * Carries one relay's report on a repeated packet. It converts the report to and from the
 * numbered-field encoding of RmnWriter and RmnReader.
 */
package chat.ramble.protocol.multinode

data class RmnRepeat(
    val relayNode: Int,
    val path: ByteArray,
    val rssiDbm: Int,
    val snrDb: Float,
    val uptimeMs: Long,
) {
    internal fun write(w: RmnWriter) {
        w.uint(1, relayNode); w.bytes(2, path); w.sint(3, rssiDbm); w.float(4, snrDb)
        w.uint(5, uptimeMs)
    }
    companion object {
        fun read(b: ByteArray): RmnRepeat {
            var o = RmnRepeat(0, ByteArray(0), 0, 0f, 0)
            val r = RmnReader(b)
            // Fields may arrive in any order. A repeated field overwrites the earlier value, and
            // unknown fields are skipped. A negative tag ends the input, so an empty array yields
            // all defaults.
            while (true) {
                val f = r.next()
                if (f < 0) return o
                when (f) {
                    1 -> o = o.copy(relayNode = r.int())
                    2 -> o = o.copy(path = r.bytes())
                    3 -> o = o.copy(rssiDbm = r.sint())
                    4 -> o = o.copy(snrDb = r.float())
                    5 -> o = o.copy(uptimeMs = r.varint())
                    else -> r.skip()
                }
            }
        }
    }
}
