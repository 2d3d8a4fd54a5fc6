/*
 * Builds protobuf wire-format bytes by appending to a buffer that grows as needed. Callers write a
 * tag with writeTag and then the matching value; writeBytes adds the length prefix, while writeRaw
 * does not, and toByteArray returns a copy of what has been written.
 */
package chat.ramble.protocol.meshtastic

/**
 * Minimal protobuf binary wire format writer.
 *
 * Encodes values into a growable byte array.
 */
class ProtoWriter(initialCapacity: Int = 64) {

    private var buf = ByteArray(initialCapacity)
    private var pos = 0

    private fun ensureCapacity(needed: Int) {
        if (pos + needed > buf.size) {
            // Growth at least doubles the buffer, so repeated appends stay amortized linear; from
            // 64 bytes, needing 100 more at position 10 grows it to 128.
            buf = buf.copyOf(maxOf(buf.size * 2, pos + needed))
        }
    }

    private fun writeByte(b: Byte) {
        ensureCapacity(1)
        buf[pos++] = b
    }

    /** Write a field tag (field number + wire type). */
    fun writeTag(fieldNumber: Int, wireType: Int) {
        writeVarint(((fieldNumber shl 3) or wireType).toLong())
    }

    /** Write a varint (unsigned, no zigzag). */
    fun writeVarint(value: Long) {
        // a varint takes at most 10 bytes
        ensureCapacity(10)
        var v = value
        while (v and 0x7FL.inv() != 0L) {
            buf[pos++] = ((v and 0x7F) or 0x80).toByte()
            // ushr shifts in zeros, so a negative value ends after ten bytes instead of looping
            // forever.
            v = v ushr 7
        }
        buf[pos++] = v.toByte()
    }

    /** Write a length-delimited byte field. */
    fun writeBytes(data: ByteArray) {
        writeVarint(data.size.toLong())
        ensureCapacity(data.size)
        data.copyInto(buf, pos)
        pos += data.size
    }

    /** Write a fixed32 field (4 bytes, little-endian). */
    fun writeFixed32(value: Int) {
        ensureCapacity(4)
        buf[pos++] = (value and 0xFF).toByte()
        buf[pos++] = ((value shr 8) and 0xFF).toByte()
        buf[pos++] = ((value shr 16) and 0xFF).toByte()
        buf[pos++] = ((value shr 24) and 0xFF).toByte()
    }

    /** Write raw pre-encoded data inline (for embedding sub-message bytes). */
    fun writeRaw(data: ByteArray) {
        ensureCapacity(data.size)
        data.copyInto(buf, pos)
        pos += data.size
    }

    /** Current data as a byte array. */
    fun toByteArray(): ByteArray = buf.copyOf(pos)
}
