package chat.ramble.util

/**
 * Resolves `:shortcode:` names to emoji: expands them in text and offers suggestions while one is
 * being typed.
 */
object EmojiShortcodes {

    /** Longest shortcode name that is considered. */
    private const val MAX_NAME_LENGTH = 48

    /** Most suggestions offered at once. */
    private const val MAX_SUGGESTIONS = 6

    private val table: Map<String, String> by lazy {
        val entries = HashMap<String, String>(2048)
        for (line in EMOJI_SHORTCODE_TABLE) {
            for (pair in line.split(' ')) {
                val eq = pair.indexOf('=')
                if (eq <= 0) continue
                val name = pair.substring(0, eq)
                val codes = pair.substring(eq + 1)
                entries[name] = decodeUnified(codes)
            }
        }
        entries
    }

    /** The emoji for a shortcode name without colons, or null if it is not one we know. */
    fun emojiFor(name: String): String? = table[name.lowercase()]

    /**
     * Replaces every known `:shortcode:` with its emoji, left to right. Unknown names and malformed
     * runs (`:not a code:`) are left untouched, so this is safe to run over arbitrary prose.
     *
     * Text inside a `` ` `` code span is left untouched as well: a shortcode is literal text there,
     * so `` `:+1:` `` keeps the token `:+1:`.
     *
     * A `:` with a letter or digit hard before the opening colon or after the closing one is text,
     * not a shortcode.
     */
    fun expand(text: String): String {
        if (':' !in text) return text
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '`') {
                var end = codeSpanEnd(text, i)
                // An unterminated fence: its backticks are copied and the scan goes on after them.
                if (end < 0) end = i + backtickRun(text, i)
                out.append(text, i, end)
                i = end
                continue
            }
            if (c != ':' || (i > 0 && text[i - 1].isLetterOrDigit())) {
                out.append(c)
                i++
                continue
            }
            val close = closingColon(text, i + 1)
            val isToken = close > i + 1 &&
                // A letter or digit right after the closing colon makes it text, not a token's end.
                !(close + 1 < text.length && text[close + 1].isLetterOrDigit())
            val emoji = if (isToken) emojiFor(text.substring(i + 1, close)) else null
            if (emoji != null) {
                out.append(emoji)
                i = close + 1
            } else {
                out.append(c)
                i++
            }
        }
        return out.toString()
    }

    private fun backtickRun(text: String, at: Int): Int {
        var run = 0
        while (at + run < text.length && text[at + run] == '`') run++
        return run
    }

    /**
     * Where the code span opening at [open] ends, or -1 if there is no closing fence of the same
     * length.
     */
    private fun codeSpanEnd(text: String, open: Int): Int {
        val fence = backtickRun(text, open)
        var i = open + fence
        while (i < text.length) {
            if (text[i] != '`') {
                i++
                continue
            }
            val run = backtickRun(text, i)
            // A fence of a different length is content; only the same length closes the span.
            if (run == fence) return i + run
            i += run
        }
        return -1
    }

    /** True when [index] sits inside a `` ` `` code span. */
    internal fun isInCode(text: String, index: Int): Boolean {
        var i = 0
        while (i < index) {
            if (text[i] != '`') {
                i++
                continue
            }
            // An unterminated span, or one that closes past [index], contains it.
            val end = codeSpanEnd(text, i)
            if (end < 0 || end > index) return true
            i = end
        }
        return false
    }

    /**
     * The query being typed, if the caret sits in a half-open `:name` token — i.e. the text ends
     * with a colon, then one or more name characters, at a word boundary. Null otherwise, which is
     * the common case: a stray `:` mid-word ("12:30") is not an opener, and a bare trailing `:` has
     * no query yet. The query is returned without the colon.
     *
     * A token inside a `` ` `` code span is no token at all.
     */
    fun activeQuery(text: String): String? {
        val colon = text.lastIndexOf(':')
        if (colon < 0 || colon == text.lastIndex) return null
        if (colon > 0 && !text[colon - 1].isWhitespace()) return null
        val query = text.substring(colon + 1)
        if (query.length > MAX_NAME_LENGTH) return null
        if (query.any { !it.isLetterOrDigit() && it != '_' && it != '+' && it != '-' }) return null
        if (isInCode(text, colon)) return null
        return query
    }

    /**
     * Matches for [query], best first: names that start with it, then names where it starts a
     * `_`/`-` separated word, then names that merely contain it. Within a tier, entries earlier in
     * [recent] come first, then shorter names, then alphabetical. Empty query → empty list.
     *
     * [recent] is matched against the emoji of each suggestion.
     */
    fun suggestions(query: String, recent: List<String> = emptyList()): List<EmojiSuggestion> {
        val q = query.lowercase()
        if (q.isEmpty()) return emptyList()
        // First position of each entry in [recent].
        val freq = buildMap { recent.forEachIndexed { index, shortcode -> putIfAbsent(shortcode, index) } }
        class Ranked(val name: String, val emoji: String, val tier: Int)
        return table
            .mapNotNull { (name, emoji) ->
                val at = name.indexOf(q)
                if (at < 0) {
                    null
                } else {
                    // Prefix ranks above a word boundary, which ranks above a mid-word substring.
                    val tier = when {
                        at == 0 -> 0
                        wordStartsAt(name, q, at) -> 1
                        else -> 2
                    }
                    Ranked(name, emoji, tier)
                }
            }
            // Several names can share one emoji; only its best-ranked name is offered.
            .groupBy { it.emoji }
            .map { (_, names) ->
                names.minWithOrNull(compareBy({ it.tier }, { it.name.length }))!!
            }
            .sortedWith(
                compareBy<Ranked>({ it.tier })
                    .thenBy { freq[it.emoji] ?: Int.MAX_VALUE }
                    .thenBy { it.name.length }
                    .thenBy { it.name },
            )
            .take(MAX_SUGGESTIONS)
            .map { EmojiSuggestion(it.name, it.emoji) }
    }

    private fun wordStartsAt(name: String, q: String, from: Int): Boolean {
        var at = from
        while (at >= 0) {
            if (at > 0 && (name[at - 1] == '_' || name[at - 1] == '-')) return true
            at = name.indexOf(q, at + 1)
        }
        return false
    }

    /**
     * Replaces the in-progress `:query` with the chosen emoji and a trailing space. No-op when there
     * is no active query.
     */
    fun applySelection(text: String, suggestion: EmojiSuggestion): String {
        if (activeQuery(text) == null) return text
        val colon = text.lastIndexOf(':')
        return text.substring(0, colon) + suggestion.emoji + " "
    }

    /**
     * The index of the `:` that closes a shortcode whose name starts at [from], or -1 when a
     * non-name character comes first, the name runs past [MAX_NAME_LENGTH], or the text ends.
     */
    private fun closingColon(text: String, from: Int): Int {
        for (i in from until text.length) {
            if (i - from > MAX_NAME_LENGTH) return -1
            val c = text[i]
            if (c == ':') return i
            if (!c.isLetterOrDigit() && c != '_' && c != '+' && c != '-') return -1
        }
        return -1
    }

    /** Decodes hex code points into a string, as surrogate pairs above the BMP. */
    private fun decodeUnified(hex: String): String {
        val sb = StringBuilder()
        for (part in hex.split('-')) {
            val cp = part.toIntOrNull(16) ?: continue
            if (cp >= 0x10000) {
                val u = cp - 0x10000
                sb.append((0xD800 + (u shr 10)).toChar())
                sb.append((0xDC00 + (u and 0x3FF)).toChar())
            } else {
                sb.append(cp.toChar())
            }
        }
        return sb.toString()
    }
}
