/*
 * Parses a region list payload into accepted scope names plus a flag for the `*` entry. Bytes
 * after offset 4 are decoded as UTF-8, split on commas and filtered, and a LinkedHashSet keeps
 * first-seen order while dropping duplicates.
 */
package chat.ramble.protocol.meshcore

/**
 * A region list payload: a comma-separated names string from offset 4 to
 * end of buffer, with trailing NUL bytes ignored.
 *
 * The literal name `*` means unscoped and is reported out-of-band via
 * [Parsed.floodsUnscoped]; it never joins [Parsed.names].
 */
object MeshCoreRegionList {

    data class Parsed(
        /** Scope names without the `#` prefix, in received order, deduplicated and charset-filtered. */
        val names: List<String>,
        /** True if the list contains the literal `*` (floods reach this node unscoped). */
        val floodsUnscoped: Boolean,
    )

    fun parse(payload: ByteArray): Parsed {
        val namesOffset = 4
        /**
         * Four bytes or fewer carry no names, so the result is an empty list with floodsUnscoped
         * false.
         */
        if (payload.size <= namesOffset) return Parsed(emptyList(), false)
        val text = payload
            .decodeToString(startIndex = namesOffset, endIndex = payload.size)
            .trimEnd('\u0000')
        val names = LinkedHashSet<String>()
        var floodsUnscoped = false
        for (token in text.split(',')) {
            val part = token.trim()
            if (part.isEmpty()) continue
            if (part == "*") {
                floodsUnscoped = true
                continue
            }
            val clean = part.removePrefix("#")
            // One leading '#' is removed; names over 30 characters or containing characters such
            // as spaces or dots are dropped silently, so "#a, *,b,,#a" gives [a, b] with
            // floodsUnscoped true.
            if (clean.isEmpty() || clean.length > 30 || !clean.all(::isNameChar)) continue
            names.add(clean)
        }
        return Parsed(names.toList(), floodsUnscoped)
    }

    // Allowed name characters: '-', '$', '#', digits, and anything from 'A' upward.
    private fun isNameChar(c: Char): Boolean =
        c == '-' || c == '$' || c == '#' || c in '0'..'9' || c.code >= 'A'.code
}
