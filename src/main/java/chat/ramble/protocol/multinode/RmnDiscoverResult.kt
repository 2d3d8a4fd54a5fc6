/*
 * Carries one discover result and converts it to and from tagged wire fields: write emits fields 1
 * to 9 through RmnWriter, and read walks them back through RmnReader by the same numbers.
 */
package chat.ramble.protocol.multinode

/** A single result reported for a discover request. */
data class RmnDiscoverResult(
    val reqId: Int, val slotUid: Long, val publicKey: ByteArray,
    val nodeType: Int, val snrThereDb: Float, val snrBackDb: Float,
    val rssiDbm: Int, val tag: Long? = null, val seq: Long = 0L,
) {
    internal fun write(w: RmnWriter) { w.uint(1, reqId.toLong()); w.fixed64(2, slotUid); w.bytes(3, publicKey); w.uint(4, nodeType.toLong()); w.float(5, snrThereDb); w.float(6, snrBackDb); w.sint(7, rssiDbm); w.optUint(8, tag); w.uint(9, seq) }
    companion object {
        fun read(b: ByteArray): RmnDiscoverResult {
            // Each field starts at a default, so a field missing from the bytes keeps its default,
            // and tag stays null unless field 8 appears.
            var reqId = 0; var slotUid = 0L; var publicKey = ByteArray(0); var nodeType = 0; var snrThereDb = 0f; var snrBackDb = 0f; var rssiDbm = 0; var tag: Long? = null; var seq = 0L
            val r = RmnReader(b)
            while (true) {
                // A negative field number from next marks the end of input.
                val f = r.next(); if (f < 0) break
                // A repeated field overwrites the earlier value, and unknown field numbers are
                // skipped.
                when (f) {
                    1 -> reqId = r.int()
                    2 -> slotUid = r.fixed64()
                    3 -> publicKey = r.bytes()
                    4 -> nodeType = r.int()
                    5 -> snrThereDb = r.float()
                    6 -> snrBackDb = r.float()
                    7 -> rssiDbm = r.sint()
                    8 -> tag = r.uint32()
                    9 -> seq = r.varint()
                    else -> r.skip()
                }
            }
            return RmnDiscoverResult(reqId, slotUid, publicKey, nodeType, snrThereDb, snrBackDb, rssiDbm, tag, seq)
        }
    }
}
