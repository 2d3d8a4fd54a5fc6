/*
 * Converts between byte arrays and lowercase hex text. encode splits each byte into two nibbles
 * looked up in a digit table, and decodeOrNull parses pairs back, returning null instead of
 * throwing.
 */
package chat.ramble.util

/**
 * Hex encoding/decoding for transporting raw bytes through text-only APIs
 * or storage. Lowercase, no separators.
 *
 * Two hex chars encode one byte; `decodeOrNull` rejects any non-even
 * length or non-hex character so callers don't have to validate first.
 */
object HexCodec {

    private const val DIGITS = "0123456789abcdef"

    /**
     * Encode [bytes] as lowercase hex. Two output characters per input
     * byte. Pure function — safe to call from any thread.
     */
    fun encode(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so both nibble indexes
            // stay within 0..15.
            val v = b.toInt() and 0xFF
            // The high nibble comes first, so 255 becomes "ff" and 10 becomes "0a".
            out.append(DIGITS[v ushr 4])
            out.append(DIGITS[v and 0x0F])
        }
        return out.toString()
    }

    /**
     * Decode a hex string into bytes after trimming leading/trailing
     * whitespace; return null on any of:
     *  - odd-length input (a single stray hex char is unparseable)
     *  - any character not in `[0-9a-fA-F]`
     */
    fun decodeOrNull(s: String): ByteArray? {
        val t = s.trim()
        // This is checked before allocating so the loop can always read t[i + 1]; an empty or
        // all-whitespace string yields an empty array.
        if (t.length % 2 != 0) return null
        val out = ByteArray(t.length / 2)
        var i = 0
        while (i < t.length) {
            // Uppercase digits are accepted too, so "0aFf" decodes to 0x0A and 0xFF.
            val hi = t[i].digitToIntOrNull(16) ?: return null
            val lo = t[i + 1].digitToIntOrNull(16) ?: return null
            // (hi shl 4) | lo lies in 0..255; `toByte()` maps values with
            // the high bit set to the matching negative signed byte.
            out[i / 2] = ((hi shl 4) or lo).toByte()
            i += 2
        }
        return out
    }
}
