/*
 * Appends proto3 binary fields to a growable byte buffer, with pos marking the end of the written
 * data. Each public field method writes a tag and then a payload through the raw varint and fixed
 * helpers, and each helper reserves space with ensure first. Plain variants skip default values,
 * opt variants write whenever the value is non-null, and bytesAlways writes even empty payloads.
 */
package chat.ramble.protocol.multinode

/**
 * Hand-written proto3 binary writer. Scalars are omitted when they equal the
 * default (0 / false / 0.0).
 */
class RmnWriter {
    private var buf = ByteArray(64)
    private var pos = 0

    private fun ensure(n: Int) {
        // Grows to the larger of double the size or exactly what is needed, so a 64-byte buffer at
        // pos 60 that asks for 10 bytes becomes 128.
        if (pos + n > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, pos + n))
    }

    private fun tag(field: Int, wire: Int) = rawVarint(((field shl 3) or wire).toLong())

    private fun rawVarint(value: Long) {
        // A 64-bit value needs at most ten 7-bit groups; for example, 300 is written as 0xAC 0x02.
        ensure(10)
        var v = value
        while (v and 0x7FL.inv() != 0L) {
            buf[pos++] = ((v and 0x7F) or 0x80).toByte()
            v = v ushr 7
        }
        buf[pos++] = v.toByte()
    }

    private fun rawFixed32(v: Int) {
        ensure(4)
        for (i in 0..3) buf[pos++] = (v ushr (8 * i)).toByte()
    }

    private fun rawFixed64(v: Long) {
        ensure(8)
        for (i in 0..7) buf[pos++] = (v ushr (8 * i)).toByte()
    }

    // --- scalar fields (omit zero to match proto3 defaults) --------------------

    fun uint(field: Int, value: Long) {
        if (value == 0L) return
        tag(field, RmnWireType.VARINT); rawVarint(value)
    }

    /**
     * Masks the value to unsigned 32 bits, so -1 becomes 4294967295 and takes five bytes.
     */
    fun uint(field: Int, value: Int) = uint(field, value.toLong() and 0xFFFFFFFFL)

    fun optUint(field: Int, value: Long?) {
        if (value == null) return
        tag(field, RmnWireType.VARINT); rawVarint(value)
    }

    fun bool(field: Int, value: Boolean) = uint(field, if (value) 1L else 0L)

    fun int32(field: Int, value: Int) {
        if (value == 0) return
        tag(field, RmnWireType.VARINT)
        // Negative values are sign-extended to 64 bits, so -1 takes ten bytes.
        rawVarint(value.toLong())
    }

    fun sint(field: Int, value: Int) {
        if (value == 0) return
        tag(field, RmnWireType.VARINT)
        rawVarint(zigzag(value))
    }
    fun optSint(field: Int, value: Int?) {
        if (value == null) return
        tag(field, RmnWireType.VARINT)
        rawVarint(zigzag(value))
    }

    fun fixed64(field: Int, value: Long) {
        if (value == 0L) return
        tag(field, RmnWireType.FIXED64); rawFixed64(value)
    }

    fun optFixed64(field: Int, value: Long?) {
        if (value == null) return
        tag(field, RmnWireType.FIXED64); rawFixed64(value)
    }

    fun float(field: Int, value: Float) {
        // -0f compares equal to 0f, so it is omitted as well.
        if (value == 0f) return
        tag(field, RmnWireType.FIXED32); rawFixed32(value.toBits())
    }

    fun optFloat(field: Int, value: Float?) {
        if (value == null) return
        tag(field, RmnWireType.FIXED32); rawFixed32(value.toBits())
    }

    fun bytes(field: Int, value: ByteArray?) {
        if (value == null || value.isEmpty()) return
        tag(field, RmnWireType.LEN)
        // rawVarint reserves room only for the length prefix, so ensure must run again for the
        // payload before copyInto.
        rawVarint(value.size.toLong()); ensure(value.size)
        value.copyInto(buf, pos); pos += value.size
    }

    /** Always writes the field, even when empty (used for nested messages). */
    fun bytesAlways(field: Int, value: ByteArray) {
        tag(field, RmnWireType.LEN)
        rawVarint(value.size.toLong()); ensure(value.size)
        value.copyInto(buf, pos); pos += value.size
    }

    fun string(field: Int, value: String?) = bytes(field, value?.encodeToByteArray())

    fun message(field: Int, block: RmnWriter.() -> Unit) =
        bytesAlways(field, rmnProto(block))

    /**
     * Copies only the written bytes; the internal buffer is never handed out.
     */
    fun toByteArray(): ByteArray = buf.copyOf(pos)

    private fun zigzag(v: Int): Long =
        (((v shr 31) xor (v shl 1)).toLong()) and 0xFFFFFFFFL
}
