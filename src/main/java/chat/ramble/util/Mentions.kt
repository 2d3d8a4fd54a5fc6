package chat.ramble.util

import chat.ramble.domain.model.NodeProtocol

/**
 * Protocol-aware mention detection.
 *
 * Two models, picked by [NodeProtocol]:
 *  - **APRS**: only the callsign (SSID-less base of the long name) is
 *    matched, via [mentionsCallsign]. No name matching.
 *  - **Everything else** (Meshtastic, multi-protocol, null): match display
 *    names, and for Meshtastic also node hex IDs, as documented on [mentionsSelf].
 *
 * All helpers here are pure functions — no Android dependencies.
 */
object Mentions {

    /**
     * True if [body] addresses *us* via `@`-prefixed mention forms matched
     * against [shortName] and [longName].
     *
     * Two acceptance paths:
     *
     *   1. **`@[<longName-full>]`** — the bracketed full name. Always allowed.
     *   2. **`@<longName-first-word>`** OR **`@<shortName>`** — e.g. `@Robert`
     *      or `@RbR2`. Allowed only when the name isn't continued by a letter,
     *      digit or `_`, or by `.`, `/`, `-` followed by a letter or digit.
     *      This lets `@Robert` match in `@Robert Rich` while rejecting
     *      `@RobertPascalMabiallaBakanga`.
     *
     * The shortName path matters because the compose autocomplete inserts
     * `@shortName` for non-APRS, non-MeshCore contacts (see
     * [MentionAutocomplete.mentionToken]), so a chip the user taps registers
     * as a self-mention on the receiver.
     */
    fun mentionsSelf(body: String, shortName: String, longName: String): Boolean {
        if (body.isEmpty()) return false
        val fullName = longName.trim()
        if (fullName.isNotEmpty()) {
            if (containsCi(body, "@[$fullName]")) return true
            val firstWord = fullName.substringBefore(' ')
            if (firstWord.isNotEmpty() && containsWordMention(body, firstWord)) return true
        }
        val short = shortName.trim()
        if (short.isNotEmpty() && containsWordMention(body, short)) return true
        return false
    }

    /**
     * Protocol-aware self-mention check. Uses [mentionsSelf] for
     * non-APRS contacts, and adds a Meshtastic-only hex-id path
     * (`4f4a` / `4f4a1b2c` / `!4f4a1b2c`) via [mentionsHexId].
     *
     * APRS uses [mentionsCallsign] on [longName] with everything from the
     * first `-` removed.
     *
     * The hex-id path requires [hexId] to have at least 4 characters after
     * trimming and removing a leading `!`; shorter values are skipped.
     */
    fun mentionsSelf(
        body: String,
        shortName: String,
        longName: String,
        protocol: NodeProtocol?,
        hexId: String = "",
    ): Boolean = when (protocol) {
        NodeProtocol.APRS -> mentionsCallsign(body, longName.substringBefore('-'))
        else -> mentionsSelf(body, shortName, longName) ||
            (protocol == NodeProtocol.MESHTASTIC && mentionsHexId(body, hexId))
    }

    /**
     * Match the last 4 characters of [hexId] (short form, e.g. `4f4a`)
     * OR the full [hexId] (e.g. `4f4a1b2c`, optionally `!`-prefixed),
     * case-insensitively. Alphanumeric word-boundary rules apply on both
     * sides. A [hexId] shorter than 4 characters never matches.
     */
    fun mentionsHexId(body: String, hexId: String): Boolean {
        val full = hexId.trim().removePrefix("!").lowercase()
        if (full.length < 4 || body.isEmpty()) return false
        return containsWord(body, full) || containsWord(body, full.takeLast(4))
    }

    /** [containsCi] with alphanumeric word boundaries on both sides. */
    private fun containsWord(body: String, word: String): Boolean {
        var searchFrom = 0
        while (true) {
            val hit = body.indexOf(word, searchFrom, ignoreCase = true)
            if (hit == -1) return false
            searchFrom = hit + 1
            val prevAlnum = hit > 0 && body[hit - 1].isLetterOrDigit()
            val end = hit + word.length
            val nextAlnum = end < body.length && body[end].isLetterOrDigit()
            if (!prevAlnum && !nextAlnum) return true
        }
    }

    /**
     * Case-insensitive word-boundary match for [baseCall] against APRS
     * message [body]. Rules:
     *
     *  - The character immediately before the callsign must be `@`, a
     *    non-alphanumeric character, or start-of-string.
     *  - After the callsign comes a boundary OR an SSID tail of the shape
     *    `-digit(digit)?`. `@helix` matches `@helix-9`; `@helix-9a` does not.
     */
    fun mentionsCallsign(body: String, baseCall: String): Boolean {
        val base = baseCall.trim()
        if (base.isEmpty() || body.isEmpty()) return false
        var searchFrom = 0
        while (true) {
            val hit = body.indexOf(base, startIndex = searchFrom, ignoreCase = true)
            if (hit == -1) return false
            searchFrom = hit + 1

            if (hit > 0) {
                val prev = body[hit - 1]
                if (prev != '@' && prev.isLetterOrDigit()) continue
            }

            var end = hit + base.length
            if (end < body.length && body[end] == '-') {
                var digitsEnd = end + 1
                while (digitsEnd < body.length && digitsEnd - end <= 2 && body[digitsEnd].isDigit()) {
                    digitsEnd++
                }
                if (digitsEnd > end + 1) {
                    end = digitsEnd
                }
            }
            if (end >= body.length || !body[end].isLetterOrDigit()) return true
        }
    }

    /**
     * A "name char" is a letter, digit, `.`, `/`, `-` or `_`. Used by
     * [containsWordMention] to decide whether a matched `@name` is followed
     * by more of a longer name: `@Robert` doesn't match inside
     * `@Robert-extra-long-id`, but does match `@Robert Rich`, `@Robert.` at
     * end of sentence, `@Robert,` etc.
     */
    private fun isNameChar(c: Char): Boolean =
        c.isLetterOrDigit() || c == '.' || c == '/' || c == '-' || c == '_'

    private fun continuesName(body: String, end: Int): Boolean {
        val next = body[end]
        if (!isNameChar(next)) return false
        // '.', '/' and '-' only continue the name when something alphanumeric
        // follows them (so `@A-7-` still terminates).
        if (next.isLetterOrDigit() || next == '_') return true
        val afterDash = end + 1
        return afterDash < body.length && body[afterDash].isLetterOrDigit()
    }

    private fun containsCi(haystack: String, needle: String): Boolean =
        haystack.contains(needle, ignoreCase = true)

    private fun containsWordMention(body: String, name: String): Boolean {
        val mention = "@$name"
        var searchFrom = 0
        while (true) {
            val hit = body.indexOf(mention, startIndex = searchFrom, ignoreCase = true)
            if (hit == -1) return false
            val end = hit + mention.length
            if (end >= body.length || !continuesName(body, end)) return true
            searchFrom = hit + 1
        }
    }
}
