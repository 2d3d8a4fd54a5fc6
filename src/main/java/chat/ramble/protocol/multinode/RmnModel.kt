/*
 * Helpers shared by the multinode messages: hops are written as nested sub-messages and parsed
 * back by readHop, float lists are written packed and read whether they arrive packed or one
 * fixed32 at a time, and byte arrays get a null-aware equality check.
 */
package chat.ramble.protocol.multinode

import java.util.Arrays

/** Raw bytes as carried in length-delimited fields. */
typealias Bytes = ByteArray

/** RMN API major version. */
const val RMN_API_MAJOR = 1

/** RMN API minor version. */
const val RMN_API_MINOR = 0

/** Writes each hop as a repeated sub-message under [field]. */
internal fun RmnWriter.hops(field: Int, hops: List<RmnHop>) {
    for (hop in hops) {
        message(field) {
            bytes(1, hop.id)
            float(2, hop.snrDb)
        }
    }
}

/** Writes [values] as a packed run of little-endian 32-bit floats; nothing is written when empty. */
internal fun RmnWriter.packedFloats(field: Int, values: List<Float>) {
    // An empty list writes no field at all.
    if (values.isEmpty()) return
    val bs = ByteArray(values.size * 4)
    values.forEachIndexed { i, v ->
        val bits = v.toBits()
        for (k in 0 until 4) {
            // Low byte first, so 1.0f (bits 0x3F800000) becomes 00 00 80 3F.
            bs[i * 4 + k] = (bits ushr (k * 8)).toByte()
        }
    }
    bytesAlways(field, bs)
}

/** Reads either a single fixed32 float (wire type 5) or a packed run of little-endian floats. */
internal fun RmnReader.readFloats(into: MutableList<Float>) {
    if (lastWire == RmnWireType.FIXED32) {
        into.add(float())
        return
    }
    val bs = bytes()
    // Integer division ignores any trailing bytes short of a full float.
    for (i in 0 until bs.size / 4) {
        var bits = 0
        for (k in 0 until 4) {
            bits = bits or ((bs[i * 4 + k].toInt() and 0xff) shl (k * 8))
        }
        into.add(Float.fromBits(bits))
    }
}

internal fun readHop(b: Bytes): RmnHop {
    var id: Bytes = ByteArray(0)
    var snr = 0f
    val r = RmnReader(b)
    while (true) {
        val tag = r.next()
        // A negative tag ends the input; absent fields leave an empty id and zero SNR.
        if (tag < 0) break
        when (tag) {
            1 -> id = r.bytes()
            2 -> snr = r.float()
            else -> r.skip()
        }
    }
    return RmnHop(id, snr)
}

// Null-safe content comparison of two byte arrays.
internal fun Bytes?.contentEqualsNullable(other: Bytes?): Boolean {
    // Two nulls count as equal, and one null never equals an array.
    if (this == null || other == null) return this == other
    return Arrays.equals(this, other)
}
