/*
 * Decides whether a body is a sticker or a short emoji-only message, and splits text around
 * sticker tokens for rendering. Both isWago and isEmojiOnly first strip the reaction hash and
 * sender hint left on a body. isEmojiOnly then decodes the text to code points and repeatedly asks
 * sequenceEnd for the end of one emoji; sequenceEnd chains elementEnd across ZWJ joins. elementEnd
 * recognises flags, keycaps and pictographs with their modifiers, returning an exclusive end
 * index, or null when the text there is not emoji.
 */
package chat.ramble.util

import chat.ramble.protocol.meshcore.MeshCoreReactionParser
import chat.ramble.protocol.meshtastic.MeshtasticSenderHint

/**
 * Helpers for recognising a message that is *only* emoji — no text, no media.
 *
 * The check is deliberately conservative: only messages that really are nothing
 * but emoji (or the `:wago:` sticker) qualify.
 */
object MessageEmoji {

    /** Upper bound on emojis in a body, to keep a pasted paragraph out of this rule. */
    const val MAX = 3

    // Code points used by the sequence scan.
    private const val VS16 = 0xFE0F        // variation selector: emoji presentation
    private const val VS15 = 0xFE0E        // variation selector: text presentation
    private const val KEYCAP = 0x20E3      // combining enclosing keycap
    private const val ZWJ = 0x200D        // zero-width joiner
    private const val TAG_END = 0xE007F    // cancel tag of a subdivision sequence

    /**
     * The `:wago:` sticker. It is not Unicode, so a body that is this token
     * alone is recognised by text. Matched case-insensitively.
     */
    fun isWago(body: String): Boolean = isWagoText(stripTrailers(body))

    /**
     * [text] split into literal pieces and the sticker tokens inside it, in
     * order — so a reply quoting ":wagos:" draws the sticker instead of the
     * words. A message counts as sticker-only for the *whole* body ([isWago]),
     * never for a piece, so quoting the sticker inside a sentence leaves the
     * sentence plain.
     */
    fun splitWago(text: String): List<String> {
        // Without this prefix no token can match, so the text comes back whole as a single piece.
        if (!text.contains(":wago", ignoreCase = true)) return listOf(text)
        val pieces = mutableListOf<String>()
        var cursor = 0
        for (match in WAGO.findAll(text)) {
            if (match.range.first > cursor) pieces.add(text.substring(cursor, match.range.first))
            pieces.add(match.value)
            // match.range.last is inclusive, so the cursor moves one past the token. Example: "hi
            // :WAGOS: ok" gives ["hi ", ":WAGOS:", " ok"].
            cursor = match.range.last + 1
        }
        // Adds the tail after the last token; text that contains ":wago" but no full token comes
        // back whole as one piece.
        if (cursor < text.length || pieces.isEmpty()) pieces.add(text.substring(cursor))
        return pieces
    }

    /** Whether a [splitWago] piece is the sticker token itself. */
    fun isWagoToken(piece: String): Boolean = isWagoText(piece)

    private val WAGO = Regex(""":wagos?:""", RegexOption.IGNORE_CASE)

    /** Whether [text] is exactly one of the sticker tokens, ignoring case. */
    private fun isWagoText(text: String): Boolean =
        text.equals(":wago:", ignoreCase = true) || text.equals(":wagos:", ignoreCase = true)

    /** Strip the reaction hash and the sender hint the receive path leaves on the body. */
    private fun stripTrailers(body: String): String {
        // Each decoder's first component is the body with its trailer removed; when no reaction
        // hash decodes, the raw body is used.
        val base = MeshCoreReactionParser.decodeInvisibleHash(body)?.first ?: body
        return MeshtasticSenderHint.decode(base).first.trim()
    }

    /**
     * True when [body] is one to [MAX] emojis and nothing else (whitespace permitted).
     *
     * Walks the string as code points and accepts emoji sequences: pictographs
     * with their modifiers, flags, keycaps and ZWJ joins.
     */
    fun isEmojiOnly(body: String): Boolean {
        val text = stripTrailers(body)
        // A sticker is not Unicode, so the emoji scan below would reject the
        // token ("wago" is text). Accept it before the cap.
        if (isWagoText(text)) return true
        // An empty body after stripping is not emoji-only, and a cap on UTF-16 length rejects long
        // bodies before any decoding.
        if (text.isEmpty() || text.length > 96) return false
        // Code points, not chars: a flat surrogate scan would split astral
        // emojis like 🫠.
        val cps = codePoints(text)
        var symbols = 0
        var index = 0
        while (index < cps.size) {
            // The cap is checked before consuming a sequence, so a fourth emoji fails: "👍 👍 👍"
            // passes with three symbols, while "👍👍👍👍" returns false.
            if (symbols == MAX) return false
            // Any code point that starts no emoji sequence, such as a letter or a lone VS16, makes
            // the whole body fail.
            index = sequenceEnd(cps, index) ?: return false
            symbols++
            while (index < cps.size && cps[index] <= 0xFFFF && cps[index].toChar().isWhitespace()) {
                index++
            }
        }
        // Reached only when every code point was consumed as part of an emoji or as whitespace
        // between emojis.
        return true
    }

    /**
     * End of the emoji sequence starting at [start], absorbing its modifiers.
     *
     * An emoji is often more than one code point: `❤` may be followed by VS16
     * to ask for its emoji presentation, skin tones follow a person emoji,
     * flags are two regional indicators, and keycaps take an optional VS16 and
     * a combining enclosing keycap.
     */
    private fun sequenceEnd(cps: IntArray, start: Int): Int? {
        var end = elementEnd(cps, start) ?: return null
        // Family sequences join people with ZWJ, and each part may bring its own
        // modifiers, so keep following an element that starts right after a ZWJ.
        while (end + 1 < cps.size && cps[end] == ZWJ) {
            // end indexes the ZWJ, and the next element starts just after it. A ZWJ at the very
            // end is not followed, so it is left for the next scan, where it starts no emoji and
            // the body fails.
            end = elementEnd(cps, end + 1) ?: return null
        }
        return end
    }

    private fun elementEnd(cps: IntArray, start: Int): Int? {
        if (start >= cps.size) return null
        val cp = cps[start]
        var index = start + 1
        if (isRegionalIndicator(cp)) {
            // A flag is exactly two indicators; an odd one left over fails on its own.
            if (index < cps.size && isRegionalIndicator(cps[index])) return start + 2
            return null // a single flag letter is not an emoji
        }
        if (cp in 0x30..0x39 || cp == 0x23 || cp == 0x2A) {
            // Keycap example: 0x31, VS16, KEYCAP ends at start + 3; without the VS16 it ends at
            // start + 2.
            if (index < cps.size && cps[index] == VS16) index++
            if (index < cps.size && cps[index] == KEYCAP) return index + 1
            return null // 1 alone is text, not an emoji
        }
        // A colour-by-default pictograph renders the same with or without VS16,
        // so only an explicit VS16 consumes it; VS15 forces the flat text glyph.
        val hasVs16 = cps.getOrNull(index) == VS16
        if (cps.getOrNull(index) == VS15) return null // ❤︎ is a text glyph
        // start + 2 skips the pictograph and its VS16; otherwise index stays just after the
        // pictograph.
        if (hasVs16) index = start + 2
        if (!isPictograph(cp, hasVs16)) return null
        // One skin tone modifier may follow, after any VS16.
        if (index < cps.size && cps[index] in 0x1F3FB..0x1F3FF) index++
        // Subdivision flags append tag characters after a black flag and end
        // with a cancel-tag terminator (U+E007F); consume them as part of the flag.
        if (index < cps.size && cps[index] in 0xE0020..0xE007E) {
            while (index < cps.size && cps[index] in 0xE0020..0xE007E) index++
            if (index >= cps.size || cps[index] != TAG_END) return null
            index++
        }
        return index
    }

    /** Decode [text] to code points, joining surrogate pairs into astral ones. */
    private fun codePoints(text: String): IntArray {
        val out = ArrayList<Int>(text.length)
        var i = 0
        while (i < text.length) {
            val high = text[i]
            if (high.isHighSurrogate() && i + 1 < text.length && text[i + 1].isLowSurrogate()) {
                // UTF-16 pairing: for 🫠, 0xD83E and 0xDEE0 give 0x10000 + (0x3E shl 10) + 0x2E0 =
                // 0x1FAE0. An unpaired surrogate is kept as its own code unit.
                out.add(0x10000 + ((high.code - 0xD800) shl 10) + (text[i + 1].code - 0xDC00))
                i += 2
            } else {
                out.add(high.code)
                i++
            }
        }
        return out.toIntArray()
    }

    // True for a symbol with a colour presentation even without VS16; text-by-default
    // symbols count only when [selected] (a VS16 follows).
    private fun isPictograph(cp: Int, selected: Boolean): Boolean {
        if (cp in 0x1F000..0x1FAFF) return true   // all the main emoji planes
        if (cp in 0x2300..0x23FF) return true     // misc technical (⌚ ⏰)
        if (cp in 0x2600..0x26FF) return true     // misc symbols (☀ ☕）
        if (cp in 0x2700..0x27BF) return true     // dingbats (✂ ✈)
        if (cp in 0x2B00..0x2BFF) return true     // arrows and shapes (⬛ ⭐)
        // Example: © alone returns false, but © followed by VS16 returns true.
        return when (cp) {
            in 0x2190..0x21FF,  // arrows (➡)
            in 0x2900..0x297F,  // supplemental arrows (⤴)
            in 0x25A0..0x25FF,  // geometric shapes (◀ ▲)
            0x00A9, 0x00AE, 0x203C, 0x2049, 0x2122, 0x2139, 0x24C2,
            0x3030, 0x303D, 0x3297, 0x3299 -> selected
            else -> false
        }
    }

    /**
     * The 26 regional indicator letters; elementEnd accepts them only in pairs.
     */
    private fun isRegionalIndicator(cp: Int) = cp in 0x1F1E6..0x1F1FF
}
