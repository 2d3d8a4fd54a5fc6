/*
 * Reads protobuf wire-format fields one at a time from a byte array through a single cursor.
 * Callers loop while hasNext, call readTag to get the field number and record its wire type, then
 * call the matching read method or skipCurrent; readUInt32 and skipCurrent rely on the wire type
 * stored by the last readTag. Truncated or malformed length-delimited and fixed32 data moves the
 * cursor to the end and returns an empty or zero value, which ends the caller's loop.
 */
package chat.ramble.protocol.meshtastic

/**
 * Minimal protobuf binary wire format reader:
 * varints, length-delimited fields, and fixed32.
 *
 * No external dependencies. Pure Kotlin.
 */
class ProtoReader(private val buf: ByteArray) {

    private var pos = 0
    private var lastWireType = 0

    fun hasNext(): Boolean = pos < buf.size

    /**
     * Reads the next field tag and returns the field number.
     * The wire type is available via [wireType] after calling this.
     */
    fun readTag(): Int {
        val tag = readVarint()
        lastWireType = (tag and 0x07).toInt()
        // The low three bits are the wire type and the rest the field number, so tag 0x0A is field
        // 1 with wire type 2.
        return (tag shr 3).toInt()
    }

    /** Access the wire type of the most recently read field tag. */
    val wireType: Int get() = lastWireType

    fun readVarint(): Long {
        var result = 0L
        var shift = 0
        while (pos < buf.size) {
            val b = buf[pos++].toLong()
            result = result or ((b and 0x7F) shl shift)
            // A clear high bit ends the varint; bytes 0xAC 0x02 give 0x2C plus 2 shifted left by
            // 7, which is 300. Running off the end returns whatever was gathered so far.
            if (b and 0x80L == 0L) break
            shift += 7
        }
        return result
    }

    /** Read a length-delimited field (bytes, string, nested message, packed repeated). */
    fun readBytes(): ByteArray {
        val length = readVarint().toInt()
        // Reject negative and wrapped (pos + length overflow) lengths.
        if (length < 0 || pos + length < pos || pos + length > buf.size) {
            pos = buf.size
            return ByteArray(0)
        }
        val data = buf.copyOfRange(pos, pos + length)
        pos += length
        return data
    }

    /** Read a length-delimited string. */
    fun readString(): String = readBytes().decodeToString()

    /** Read a fixed32 field (4 bytes, little-endian). */
    fun readFixed32(): Int {
        // Ensure 4 bytes are available before reading.
        if (pos + 4 > buf.size) {
            pos = buf.size
            return 0
        }
        val b0 = buf[pos++].toInt() and 0xFF
        val b1 = buf[pos++].toInt() and 0xFF
        val b2 = buf[pos++].toInt() and 0xFF
        val b3 = buf[pos++].toInt() and 0xFF
        // Little-endian, so bytes 01 00 00 00 read as 1.
        return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
    }

    /** Read a fixed32 as float (IEEE 754). */
    fun readFixed32AsFloat(): Float = Float.fromBits(readFixed32())

    /**
     * Read a uint32 field encoded either as a varint (wire type 0) or as
     * fixed 32-bit (wire type 5). Returns the value as an unsigned 32-bit
     * integer in a Long; any other wire type is skipped and yields 0.
     */
    fun readUInt32(): Long {
        return when (lastWireType) {
            WIRE_VARINT -> readVarint()
            // Masking keeps the fixed32 value unsigned, so a value with all bits set reads as
            // 4294967295 instead of -1.
            WIRE_FIXED32 -> readFixed32().toLong() and 0xFFFFFFFFL
            else -> { skipCurrent(); 0L }
        }
    }

    /** Skip the current field based on wire type. */
    fun skipCurrent() { skipWireType(lastWireType) }

    /** Skip unknown fields for forward compatibility. */
    fun skipField(fieldNumber: Int) { skipCurrent() }

    private fun skipWireType(wt: Int) {
        when (wt) {
            WIRE_VARINT -> readVarint()
            // Fixed widths advance the cursor without a bounds check; a cursor past the end makes
            // hasNext false.
            WIRE_FIXED32 -> pos += 4
            WIRE_FIXED64 -> pos += 8
            WIRE_LENGTH_DELIMITED -> {
                val length = readVarint().toInt()
                if (length >= 0 && pos + length >= pos) pos = minOf(pos + length, buf.size)
                else pos = buf.size
            }
        }
    }

    companion object {
        private const val WIRE_VARINT = 0
        private const val WIRE_FIXED64 = 1
        private const val WIRE_LENGTH_DELIMITED = 2
        private const val WIRE_FIXED32 = 5
    }
}
