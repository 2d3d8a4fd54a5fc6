/*
 * Cuts strings by code points and by UTF-8 bytes without splitting a character, so names and
 * radio payloads keep within their limits.
 */
package chat.ramble.util

/** The first [n] code points; a surrogate pair counts as one. */
fun String.takeCodePoints(n: Int): String {
    if (n <= 0) return ""
    if (codePointCount(0, length) <= n) return this
    return substring(0, offsetByCodePoints(0, n))
}

/** The first code point as a string, or "" for an empty string. */
fun String.firstCodePointString(): String = takeCodePoints(1)

/** The longest prefix whose UTF-8 encoding fits in [maxBytes], never splitting a code point. */
fun String.takeUtf8Bytes(maxBytes: Int): String = NodeNameLimits.truncateToUtf8Bytes(this, maxBytes)
