/*
 * Walks a byte buffer as protobuf wire format. next reads a tag, records its wire type and returns
 * the field number. The caller must then call one value reader or skip before the next call to
 * next, or the position drifts. Truncated or overlong data moves pos to the end instead of
 * throwing, so read loops always finish.
 */
package chat.ramble.protocol.multinode

/** Streaming protobuf wire-format reader over a single (possibly nested) message. */
internal class RmnReader(private val buf: ByteArray) {
    private var pos = 0
    private var wire = 0
    val lastWire: Int get() = wire
    fun hasNext(): Boolean = pos < buf.size
    // returns field number, or -1 at end
    fun next(): Int {
        if (pos >= buf.size) return -1
        val tag = varint()
        // The low 3 bits hold the wire type; for example, tag 0x12 gives field 2 with wire type 2.
        wire = (tag and 0x7).toInt()
        return (tag ushr 3).toInt()
    }
    fun varint(): Long { var r = 0L; var s = 0
        // Stops at the buffer's end or after 64 bits, so a truncated varint returns the bits read
        // so far.
        while (pos < buf.size && s < 64) { val b = buf[pos++].toLong(); r = r or ((b and 0x7F) shl s)
            if ((b and 0x80) == 0L) break; s += 7 }
        return r }
    fun uint32(): Long = varint() and 0xFFFFFFFFL
    fun int(): Int = varint().toInt()
    fun bool(): Boolean = varint() != 0L
    /**
     * Zigzag decoding maps 4 to 2 and 3 to -2.
     */
    fun sint(): Int { val z = varint().toInt(); return (z ushr 1) xor -(z and 1) }
    fun fixed32(): Int {
        if (pos + 4 > buf.size) { pos = buf.size; return 0 }
        var r = 0
        // Bytes are assembled little-endian.
        for (i in 0 until 4) r = r or ((buf[pos + i].toInt() and 0xFF) shl (8 * i))
        pos += 4
        return r
    }
    fun fixed64(): Long {
        if (pos + 8 > buf.size) { pos = buf.size; return 0L }
        var r = 0L
        for (i in 0 until 8) r = r or ((buf[pos + i].toLong() and 0xFF) shl (8 * i))
        pos += 8
        return r
    }
    fun float(): Float = Float.fromBits(fixed32())
    fun bytes(): ByteArray {
        val len = varint()
        // A 10-byte varint can come out negative as a Long, so both bounds are checked.
        if (len < 0 || len > buf.size - pos) { pos = buf.size; return ByteArray(0) }
        val n = len.toInt()
        return buf.copyOfRange(pos, pos + n).also { pos += n }
    }
    fun string(): String = bytes().decodeToString()
    // a packed (length-delimited) or single repeated varint value
    fun varints(): List<Long> {
        // A non-length-delimited tag holds just one value.
        if (wire != 2) return listOf(varint())
        val m = RmnReader(bytes()); val out = mutableListOf<Long>()
        while (m.hasNext()) out += m.varint(); return out
    }
    fun skip() { when (wire) {
        0 -> varint()
        1 -> pos = minOf(buf.size, pos + 8)
        5 -> pos = minOf(buf.size, pos + 4)
        2 -> { val n = varint(); pos = if (n in 0..(buf.size - pos).toLong()) pos + n.toInt() else buf.size }
        else -> pos = buf.size } }
}
