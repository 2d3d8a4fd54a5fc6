/*
 * Converts a mesh contact to numbered wire fields and back. write emits every field through an
 * RmnWriter under a fixed field number. read walks an RmnReader one field at a time and folds each
 * value into a fresh immutable copy, starting from a contact that holds only defaults. The field
 * numbers in write and read must stay matched, because they are the only link between encoding and
 * decoding.
 */
package chat.ramble.protocol.multinode

/**
 * A mesh contact as carried on the wire. [slotUid] is the contact's stable identity.
 */
data class RmnContact(
    val slotUid: Long,
    val publicKey: ByteArray = ByteArray(0),
    val nodeNum: Long = 0L,
    val longName: String = "",
    val shortName: String = "",
    val type: Int = 0,                 // contact type wire tag
    val outPath: ByteArray = ByteArray(0), // flattened hops (empty = none)
    val pathHashSize: Int = 0,         // bytes per hop
    val hasOutPath: Boolean = false,
    val lastHeardUnixMs: Long = 0L,
    val lastAdvertTs: Long = 0L,
    val pinned: Boolean = false,
    val latE6: Int? = null,            // signed (sint) coordinate
    val lonE6: Int? = null
) {
    internal fun write(w: RmnWriter) {
        w.fixed64(1, slotUid)
        w.bytes(2, publicKey)
        w.uint(3, nodeNum)
        w.string(4, longName)
        w.string(5, shortName)
        w.uint(6, type)
        w.bytes(7, outPath)
        w.uint(8, pathHashSize)
        w.bool(9, hasOutPath)
        w.uint(10, lastHeardUnixMs)
        w.uint(11, lastAdvertTs)
        w.bool(12, pinned)
        // Coordinates are written only as a pair.
        if (latE6 != null && lonE6 != null) {
            w.optSint(13, latE6)
            w.optSint(14, lonE6)
        }
    }

    companion object {
        fun read(b: ByteArray): RmnContact {
            // Any field missing from the message keeps its default here, so a message without
            // field 1 yields slotUid 0.
            var c = RmnContact(slotUid = 0L)
            val r = RmnReader(b)
            while (true) {
                val field = r.next()
                // A negative field number from next() marks the end of the input.
                if (field < 0) break
                // Each match replaces c with a copy, so if a field number appears twice the last
                // value read wins. Unknown numbers are skipped, not rejected.
                c = when (field) {
                    1 -> c.copy(slotUid = r.fixed64())
                    2 -> c.copy(publicKey = r.bytes())
                    3 -> c.copy(nodeNum = r.uint32())
                    4 -> c.copy(longName = r.string())
                    5 -> c.copy(shortName = r.string())
                    6 -> c.copy(type = r.int())
                    7 -> c.copy(outPath = r.bytes())
                    8 -> c.copy(pathHashSize = r.int())
                    9 -> c.copy(hasOutPath = r.bool())
                    10 -> c.copy(lastHeardUnixMs = r.varint())
                    11 -> c.copy(lastAdvertTs = r.uint32())
                    12 -> c.copy(pinned = r.bool())
                    // Each coordinate is set on its own, so a message that carries only one of
                    // them leaves the other null, even though write never emits one alone.
                    13 -> c.copy(latE6 = r.sint())
                    14 -> c.copy(lonE6 = r.sint())
                    else -> { r.skip(); c }
                }
            }
            return c
        }
    }
}
