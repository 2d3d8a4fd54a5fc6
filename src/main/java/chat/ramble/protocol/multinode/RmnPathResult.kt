/*
 * Holds a path reply keyed by request id and slot, and converts it to and from the tagged wire
 * format. Write and read use the same field numbers, 1 through 8, so they must change together.
 * Read starts from defaults, fills each known tag, skips unknown ones and builds the result at the
 * end.
 */
package chat.ramble.protocol.multinode

data class RmnPathResult(
    val reqId: Int,
    val slotUid: Long,
    val outPath: Bytes,
    val returnPath: Bytes,
    val pathHashSize: Int,
    val publicKey: Bytes = ByteArray(0),
    val returnPathHashSize: Int? = null,
    val seq: Long = 0,
) {
    internal fun write(w: RmnWriter) {
        w.uint(1, reqId)
        w.fixed64(2, slotUid)
        w.bytes(3, outPath)
        w.bytes(4, returnPath)
        w.uint(5, pathHashSize)
        w.bytes(6, publicKey)
        w.optUint(7, returnPathHashSize?.toLong())
        w.uint(8, seq)
    }

    companion object {
        fun read(b: Bytes): RmnPathResult {
            var reqId = 0
            var slotUid = 0L
            var outPath: Bytes = ByteArray(0)
            var returnPath: Bytes = ByteArray(0)
            var pathHashSize = 0
            var publicKey: Bytes = ByteArray(0)
            // Stays null unless tag 7 appears, so an absent size differs from an explicit zero.
            var returnPathHashSize: Int? = null
            var seq = 0L
            val r = RmnReader(b)
            while (true) {
                val tag = r.next()
                // A negative tag from next marks the end of input.
                if (tag < 0) break
                when (tag) {
                    1 -> reqId = r.int()
                    2 -> slotUid = r.fixed64()
                    3 -> outPath = r.bytes()
                    4 -> returnPath = r.bytes()
                    5 -> pathHashSize = r.int()
                    6 -> publicKey = r.bytes()
                    7 -> returnPathHashSize = r.int()
                    // seq is read as a raw varint into a Long, matching the Long written at field
                    // 8.
                    8 -> seq = r.varint()
                    else -> r.skip()
                }
            }
            return RmnPathResult(
                reqId = reqId, slotUid = slotUid, outPath = outPath,
                returnPath = returnPath, pathHashSize = pathHashSize,
                publicKey = publicKey, returnPathHashSize = returnPathHashSize, seq = seq,
            )
        }
    }
}
