/*
 * Attaches a short sender name to outgoing text as an invisible trailer and strips it off incoming
 * text. append calls trailer, which trims the name, caps it at four codepoints and encodes its
 * UTF-8 bytes behind SENTINEL through InvisibleBytes, then rejects the result if the whole string
 * is over the byte limit. decode reverses this only for payloads of 1 to 16 bytes, and accepts the
 * name only if it is valid UTF-8, non-blank, free of control characters and no longer than trailer
 * could have produced.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.util.InvisibleBytes
import chat.ramble.util.takeCodePoints

/**
 * Carries a short sender name as an invisible trailer on Meshtastic text.
 * A sender appends the trailer to the body with [append]; a receiver splits
 * it off again with [decode]. The trailer is encoded by [InvisibleBytes]
 * behind [SENTINEL], so the visible text stays unchanged.
 *
 * This wrapper owns the byte budget, the accepted trailer sizes and the
 * four codepoint name cap; decoded names that are blank, contain control
 * characters, or exceed the cap are rejected here.
 */
object MeshtasticSenderHint {

    /** Builds the trailer to append, null when the trimmed name is empty. */
    fun trailer(shortName: String): String? {
        // the name is capped at four codepoints
        val clean = shortName.trim().takeCodePoints(4)
        // A name made only of whitespace trims to empty and so yields no trailer.
        if (clean.isEmpty()) return null
        return InvisibleBytes.encode(SENTINEL, clean.encodeToByteArray())
    }

    /**
     * [body] with the trailer attached, null when there is no name, no
     * trailer, or the combined text does not fit in [maxBytes] UTF-8 bytes.
     */
    fun append(body: String, shortName: String?, maxBytes: Int): String? {
        val hint = shortName?.let { trailer(it) } ?: return null
        val combined = body + hint
        // The limit counts the UTF-8 bytes of body plus trailer, so a non-ASCII body leaves less
        // room; nothing is truncated, and the caller gets null instead.
        return if (combined.encodeToByteArray().size <= maxBytes) combined else null
    }

    /**
     * Splits a trailing hint off an incoming body. Returns the body with
     * the trailer removed and the decoded name, or the whole text with null
     * when there is no trailer or the name fails any check.
     */
    fun decode(text: String): Pair<String, String?> {
        val (body, nameBytes) = InvisibleBytes.decode(text, SENTINEL, BYTE_COUNTS)
            ?: return text to null
        // strict decoding: malformed UTF-8 yields no name
        val name = runCatching { nameBytes.decodeToString(throwOnInvalidSequence = true) }
            .getOrNull()
        // a missing name counts as rejected, as does any control character
        val hasControlByte = name?.any { it.isISOControl() } != false
        val canonical = name != null && !name.isBlank() && !hasControlByte &&
            // a name longer than four codepoints could not have been sent by trailer()
            name.takeCodePoints(4) == name
        // On rejection the original text is returned whole, trailer included, so no characters are
        // dropped when a check fails.
        return if (canonical) body to name else text to null
    }

    private const val SENTINEL = '\u2063'

    // accepted trailer payload sizes in bytes
    private val BYTE_COUNTS = 1..16
}
