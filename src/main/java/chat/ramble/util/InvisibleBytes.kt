/*
 * Hides a byte payload after a sentinel character as a run of variation-selector code points, and
 * recovers it from the end of a string. encode writes the sentinel, then one code point per byte
 * via byteToVariationSelector and appendCodePoint. decode reads backward with codePointBefore and
 * variationSelectorToByte, so the payload must sit at the very end of the text and the two
 * mappings must stay exact inverses.
 */
package chat.ramble.util

/**
 * Hide and recover raw bytes inside a string as Unicode variation selectors
 * — codepoints that render as nothing on their own but attach to the last
 * visible glyph as modifiers.
 *
 * Encoding (payload bytes): byte `b` maps to
 *  - `U+FE00 + b` for `b in 0x00..0x0F` → `U+FE00..U+FE0F` (VS1..VS16)
 *  - `U+E0100 + (b - 0x10)` for `b in 0x10..0xFF` → `U+E0100..U+E01EF`
 *    (VS17..)
 *
 * [encode] prepends one sentinel char, then streams the payload bytes as
 * variation selectors. [decode] walks the code point stream from the END,
 * peeling off trailing variation selectors until it has collected
 * `counts.first..counts.last` of them and finds the sentinel — that
 * identifies the payload boundary.
 */
object InvisibleBytes {

    /**
     * Encode [bytes] as variation selectors prefixed with [sentinel].
     * The result is appendable to a visible glyph (no whitespace, no
     * formatting characters).
     */
    fun encode(sentinel: Char, bytes: ByteArray): String {
        val sb = StringBuilder()
        sb.append(sentinel)
        for (b in bytes) {
            // Masking maps signed bytes to 0..255, so negative values land in the upper selector
            // block.
            val cp = byteToVariationSelector(b.toInt() and 0xFF)
            sb.appendCodePoint(cp)
        }
        return sb.toString()
    }

    /**
     * Walk [text]'s code-point stream from the end, peel off trailing
     * variation selectors, and look for the [sentinel] before them. Returns
     * the recovered bytes (in original encoding order) paired with the
     * prefix of [text] that preceded the sentinel. Returns null if the
     * number of collected bytes isn't in [counts] or no sentinel is found.
     */
    fun decode(
        text: String,
        sentinel: Char,
        counts: IntRange,
    ): Pair<String, ByteArray>? {
        var idx = text.length
        val payload = ArrayList<Byte>()
        // The loop stops at counts.last selectors or at the first non-selector. With counts 4..8
        // and ten trailing selectors it collects eight, and the sentinel check then fails because
        // the next code point is another selector.
        while (payload.size < counts.last) {
            val (cp, prevIdx) = codePointBefore(text, idx) ?: break
            val lo = variationSelectorToByte(cp) ?: break
            payload.add(lo.toByte())
            idx = prevIdx
        }
        // Fewer selectors than counts.first, including none at all, returns null before the
        // sentinel is examined.
        if (payload.size !in counts) return null
        // The next code point walking backward must be the sentinel —
        // anything else means the variation selectors we just walked
        // weren't a payload.
        val (sentinelCp, prefixEnd) = codePointBefore(text, idx) ?: return null
        // The sentinel is one UTF-16 char, so prefixEnd sits just before it and the returned
        // prefix excludes it.
        if (sentinelCp != sentinel.code) return null
        val prefix = text.substring(0, prefixEnd)
        // We collected bytes from the END back to the START; reverse to
        // recover the original encoding order.
        val bytes = payload.reversed().toByteArray()
        return prefix to bytes
    }

    private fun byteToVariationSelector(b: Int): Int = when {
        b < 0x10 -> 0xFE00 + b
        else -> 0xE0100 + (b - 0x10)
    }

    private fun variationSelectorToByte(cp: Int): Int? = when {
        cp in 0xFE00..0xFE0F -> cp - 0xFE00
        // This is the inverse of byteToVariationSelector: U+E0100 maps back to 0x10 and U+E01EF
        // maps back to 0xFF.
        cp in 0xE0100..0xE01EF -> cp - 0xE0100 + 0x10
        else -> null
    }

    private fun StringBuilder.appendCodePoint(cp: Int) {
        if (cp <= 0xFFFF) {
            append(cp.toChar())
        } else {
            // Code points above 0xFFFF are split into a surrogate pair. Byte 0x10 becomes U+E0100,
            // so v = 0xD0100, giving high 0xDB40 and low 0xDD00.
            val v = cp - 0x10000
            append((0xD800 + (v shr 10)).toChar())
            append((0xDC00 + (v and 0x3FF)).toChar())
        }
    }

    /**
     * Walk one code point backward from [i] (exclusive); return its value
     * and the new index. Returns null if [i] is at the start.
     */
    private fun codePointBefore(s: String, i: Int): Pair<Int, Int>? {
        if (i <= 0) return null
        val hi = s[i - 1]
        // A low surrogate is joined only when a high surrogate precedes it; a lone surrogate is
        // returned as its own value, which no selector range matches.
        return if (Character.isLowSurrogate(hi) && i >= 2 && Character.isHighSurrogate(s[i - 2])) {
            val lo = s[i - 2]
            // This reassembles the pair written by appendCodePoint: 0xDB40 and 0xDD00 give 0x10000
            // + (0x340 shl 10) + 0x100 = 0xE0100.
            val cp = 0x10000 + ((lo.code - 0xD800) shl 10) + (hi.code - 0xDC00)
            cp to (i - 2)
        } else {
            hi.code to (i - 1)
        }
    }
}
