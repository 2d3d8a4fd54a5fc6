/*
 * Encodes and decodes the marker that closes a sync batch: the last sequence number, a flag for
 * remaining data, and any dropped entries, each nested as its own message under field 3.
 */
package chat.ramble.protocol.multinode

/**
 * End of a sync batch. [more] tells whether further data remains.
 */
data class RmnSyncBatchEnd(
    val lastSeq: Long,
    val more: Boolean,
    val dropped: List<RmnDropped> = emptyList(),
) {
    internal fun write(w: RmnWriter) {
        w.uint(1, lastSeq)
        w.bool(2, more)
        dropped.forEach { d -> w.message(3) { d.write(this) } }
    }

    companion object {
        fun read(b: ByteArray): RmnSyncBatchEnd {
            val dropped = mutableListOf<RmnDropped>()
            val r = RmnReader(b)
            var lastSeq = 0L
            var more = false
            while (true) {
                val next = r.next()
                // A negative tag marks the end of the input
                if (next < 0) break
                when (next) {
                    1 -> lastSeq = r.varint()
                    2 -> more = r.bool()
                    // Field 3 may repeat; each occurrence is decoded separately and appended in
                    // the order it arrives.
                    3 -> dropped += RmnDropped.read(r.bytes())
                    else -> r.skip()
                }
            }
            return RmnSyncBatchEnd(lastSeq, more, dropped)
        }
    }
}
