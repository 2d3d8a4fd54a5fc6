/*
 * Little-endian integer, fixed-width key and NUL-terminated string helpers for byte frames.
 */
package chat.ramble.connection.multinode

import kotlin.collections.copyInto
import kotlin.text.decodeToString
import kotlin.text.encodeToByteArray

/**
 * Low byte comes first, and masking blocks sign extension, so bytes FF 00 00 00 give 255.
 */
internal fun ByteArray.u32(offset: Int): Long =
    (this[offset].toLong() and 0xFF) or
        ((this[offset + 1].toLong() and 0xFF) shl 8) or
        ((this[offset + 2].toLong() and 0xFF) shl 16) or
        ((this[offset + 3].toLong() and 0xFF) shl 24)

/**
 * Reuses u32's bits as signed, so 0xFFFFFFFF becomes -1.
 */
internal fun ByteArray.s32(offset: Int): Int = u32(offset).toInt()

internal fun ByteArray.putU32(offset: Int, value: Long) {
    // Writes the low 32 bits, least significant byte first.
    for (i in 0 until 4) this[offset + i] = (value ushr (8 * i)).toByte()
}

/** Always 32 bytes, zero-padded when the source runs short. */
internal fun ByteArray.key(offset: Int): ByteArray {
    val out = ByteArray(32)
    copyInto(out, 0, offset, minOf(size, offset + 32))
    return out
}

internal fun ByteArray.putStr(offset: Int, width: Int, value: String) {
    val bytes = value.encodeToByteArray()
    // Caps the copy at width - 1 bytes, so width 32 takes at most 31.
    bytes.copyInto(this, offset, 0, minOf(bytes.size, width - 1))
}

internal fun ByteArray.cString(offset: Int, width: Int): String {
    val end = minOf(size, offset + width)
    var z = offset
    // Stops at the first zero byte or at the end of the field.
    while (z < end && this[z] != 0.toByte()) z++
    return copyOfRange(offset, z).decodeToString()
}

/**
 * Two lowercase digits per byte, so 0x0A becomes 0a.
 */
internal fun ByteArray.hex(): String = joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
