/*
 * Rewrites a serialized Meshtastic Position protobuf field by field: ProtoReader walks the input
 * while buildProto emits the output, and limit calls truncateCoordinate on latitude and longitude
 * fixed32 values.
 */
package chat.ramble.protocol.meshtastic

internal object MeshtasticPositionPrecision {
    private const val POSITION_LAT = 1

    private const val POSITION_LON = 2

    private const val POSITION_TIME = 4

    private const val POSITION_PRECISION_BITS = 23

    /**
     * Reduces a Position message to [bits] of coordinate precision. With zero bits only the time
     * field is kept; otherwise any existing precision field is replaced by [bits]. Coordinates are
     * Meshtastic's fixed-point lat/lon integers, not floating-point degrees: each value is masked
     * down to its bucket edge and then moved by half of that bucket size.
     */
    fun limit(position: ByteArray, bits: Int): ByteArray {
        val reader = ProtoReader(position)
        return buildProto {
            while (reader.hasNext()) {
                val tag = reader.readTag()
                val structural = tag == POSITION_PRECISION_BITS
                val timestamp = tag == POSITION_TIME
                // With zero bits every field except time is dropped; otherwise only the old
                // precision field is dropped, so the single one appended at the end is the only
                // one in the output.
                if (bits == 0 && !timestamp || bits != 0 && structural) {
                    reader.skipCurrent()
                    continue
                }
                when (reader.wireType) {
                    WIRE_VARINT -> {
                        writeTag(tag, WIRE_VARINT)
                        writeVarint(reader.readVarint())
                    }

                    WIRE_FIXED32 -> {
                        val value = reader.readFixed32()
                        val adjusted = if ((tag == POSITION_LAT || tag == POSITION_LON) && bits < 32) {
                            truncateCoordinate(value, bits)
                        } else {
                            value
                        }
                        writeTag(tag, WIRE_FIXED32)
                        writeFixed32(adjusted)
                    }

                    WIRE_LEN -> {
                        writeTag(tag, WIRE_LEN)
                        writeBytes(reader.readBytes())
                    }

                    else -> reader.skipCurrent()
                }
            }
            // Appended after all copied fields, so it comes last in the output.
            if (bits != 0) {
                writeTag(POSITION_PRECISION_BITS, WIRE_VARINT)
                writeVarint(bits.toLong())
            }
        }
    }

    fun truncateCoordinate(coordinate: Int, bits: Int): Int {
        // The shifts below only work for 1 to 31 bits.
        if (bits == 0 || bits >= 32) return coordinate
        // With bits 13, the bucket is 524288; 1000000 masks down to 524288, and adding the
        // half-bucket 262144 gives 786432.
        val bucketSize = 1L shl (32 - bits)
        val mask = 0xffff_ffffL and ((bucketSize - 1).inv() and 0xffff_ffffL)
        // Working in unsigned Long keeps negative coordinates masking correctly; toInt wraps the
        // result back to signed.
        val raw = coordinate.toLong() and 0xffff_ffffL
        return ((raw and mask) + (1L shl (31 - bits))).toInt()
    }
}
