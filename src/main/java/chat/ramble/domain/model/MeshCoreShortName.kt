/*
 * Builds a MeshCore short name of at most four characters from a free-form name. The name is split
 * into letter/digit words, then ordered rules are tried and the first that applies wins. The
 * callsign rule uses callsignCore and the fit test uses a UTF-8 byte count. contactIdLabel
 * separately builds a fallback label from a contact id.
 */
package chat.ramble.domain.model

/**
 * Maximum length, in UTF-8 bytes, of a MeshCore short name.
 *
 * Short names are derived from the letter/digit words of a name:
 * - the joined words if they already fit
 * - a callsign-like first word ("XX1YY" form) → its core, plus the
 *   second word's initial, uppercased, cut to four characters
 * - any other single word → its first four characters, uppercased
 * - four or more words → the initials of the first four
 * - otherwise each word's initial, with the spare slots filled by
 *   digits that follow those initials
 */
const val MESHCORE_SHORT_NAME_MAX = 4

fun meshCoreShortName(name: String?): String? {
    if (name.isNullOrBlank()) return null
    // Any character that is not a letter or digit ends the current word, and runs of separators
    // add no empty words. For example, "Bob's-node 2" splits into [Bob, s, node, 2].
    val words = buildList {
        val current = StringBuilder()
        for (c in name) {
            when {
                c.isLetterOrDigit() -> current.append(c)
                current.isNotEmpty() -> {
                    add(current.toString())
                    current.clear()
                }
            }
        }
        if (current.isNotEmpty()) add(current.toString())
    }
    // A name made only of separators, such as "--!!", yields no words and so returns null.
    if (words.isEmpty()) return null

    val joined = words.joinToString("")
    // The fit test counts bytes, not characters. "Zoë" is 4 bytes, so it fits and is returned
    // unchanged and not uppercased.
    if (joined.utf8Length(stopAfter = MESHCORE_SHORT_NAME_MAX) <= MESHCORE_SHORT_NAME_MAX) return joined

    callsignCore(words.first())?.let { core ->
        val tail = words.getOrNull(1)?.firstOrNull()?.toString().orEmpty()
        // For "KD2ABC Home", callsignCore gives "ABC" and the second word adds "H", producing
        // "ABCH".
        return (core + tail).take(MESHCORE_SHORT_NAME_MAX).uppercase()
    }
    // The cut uses take, so it counts characters, not UTF-8 bytes. For example, "Mountaintop"
    // becomes "MOUN".
    if (words.size == 1) return words[0].take(MESHCORE_SHORT_NAME_MAX).uppercase()

    // Four or more words: one initial each from the first four.
    if (words.size >= MESHCORE_SHORT_NAME_MAX) {
        return words.take(MESHCORE_SHORT_NAME_MAX).joinToString("") { it.take(1) }.uppercase()
    }
    // Fewer words than slots: each word gets its initial, and the spare
    // slots are filled in order with the digits following each initial.
    var freeChars = MESHCORE_SHORT_NAME_MAX - words.size
    // For "Node 12 Alpha" there are 3 words, so 1 slot is free. "N" takes no digit, "12" gives "1"
    // plus "2" and uses up the slot, and "Alpha" gives "A", producing "N12A".
    val rendered = buildString {
        for (word in words) {
            append(word.take(1).uppercase())
            val digits = word.drop(1).filter(Char::isDigit).take(freeChars)
            append(digits)
            freeChars -= digits.length
        }
    }
    return rendered
}

/** UTF-8 byte length, stopping early once [stopAfter] is exceeded. */
private fun String.utf8Length(stopAfter: Int): Int {
    var bytes = 0
    var i = 0
    // Counting stops once the total passes stopAfter. The result is exact only up to the limit,
    // which is enough for the caller's comparison.
    while (i < length && bytes <= stopAfter) {
        val c = this[i]
        bytes += when {
            c.code < 0x80 -> 1
            c.code < 0x800 -> 2
            // A valid surrogate pair counts as 4 bytes and skips the low half. A lone surrogate
            // falls through to 3.
            c.isHighSurrogate() && i + 1 < length && this[i + 1].isLowSurrogate() -> {
                i++; 4
            }
            else -> 3
        }
        i++
    }
    return bytes
}

private fun Char.isAsciiLetter(): Boolean = uppercaseChar() in 'A'..'Z'

/**
 * Callsign-like words: 1-2 ASCII letters, a digit, then 2-3 ASCII letters.
 * Words of up to four characters are returned whole; longer ones are cut to
 * the letter before the digit plus a two-letter tail, or to a three-letter
 * tail alone. Anything else returns null.
 */
private fun callsignCore(word: String): String? {
    // The first digit must sit at index 1 or 2, so one or two letters come before it. A word with
    // no digit gives -1 and is rejected.
    val digit = word.indexOfFirst(Char::isDigit)
    if (digit !in 1..2) return null
    if (!word.take(digit).all(Char::isAsciiLetter)) return null
    val tail = word.substring(digit + 1)
    if (tail.length !in 2..3 || !tail.all(Char::isAsciiLetter)) return null
    if (word.length <= MESHCORE_SHORT_NAME_MAX) return word
    // "W1AW" has length 4 and is returned whole. "KD2AB" has a 2-letter tail and becomes "DAB",
    // while "K1ABC" has a 3-letter tail and becomes "ABC".
    return if (tail.length == 2) "${word[digit - 1]}$tail" else tail
}

/**
 * Readable fallback for a MeshCore sender without a resolved contact:
 * path-hash repeaters get their display label, long hex ids their last
 * four hex digits, anything else its id suffix.
 */
fun contactIdLabel(contactId: String?): String {
    // A non-null result from unknownRepeaterLabelOrNull takes precedence over the suffix rules.
    if (contactId.isNullOrEmpty()) return "unknown"
    Contact.unknownRepeaterLabelOrNull(contactId)?.let { return it }
    // An id with no colon is used whole. Suffixes of more than 12 hex characters keep their last
    // four, so "x:0123456789abcdef" gives "!cdef", while "node:42" gives "!42".
    var suffix = contactId.substringAfterLast(':')
    if (
        suffix.length > 12 &&
        suffix.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
    ) {
        return "!" + suffix.takeLast(4)
    }
    return "!$suffix"
}
