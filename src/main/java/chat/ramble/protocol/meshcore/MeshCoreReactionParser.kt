/*
 * Builds and recognises reaction and reply texts that point at an earlier message through a 5-byte
 * hash of that message's body and sender timestamp. Builders call generateMessageHashBytes and
 * append the bytes as an invisible suffix. Parsers strip that suffix with decodeInvisibleHash;
 * reactions alone may instead use a visible 8-char last line via decodeVisibleHash. Both paths
 * report the hash as 8 lowercase Crockford characters, so it compares equal to
 * generateMessageHash. isReactionEmoji alone decides whether a decoded head is a reaction or a
 * reply, so the two kinds of parser never accept the same text, and the object keeps no mutable
 * state.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.util.InvisibleBytes

/**
 * Detects and constructs Ramble reaction messages and Ramble replies on
 * MeshCore so that clients implementing the same scheme can recognise
 * reactions and replies as such and attach them to the right target
 * message.
 *
 * Wire formats (channel and DM):
 * - Reaction: `<emoji><invisible-encoded 5-byte hash>`
 * - Reply:    `<body><invisible-encoded 5-byte hash>`
 *
 * The 5-byte hash is the first 5 bytes of
 * `SHA-256(utf8(targetMessageBody) || senderTimestampLE)`, where
 * `senderTimestampLE` is the 4-byte little-endian value of the target
 * sender's timestamp. The sender timestamp disambiguates two messages with
 * identical body text. The user-visible emoji does NOT include a snippet:
 * the hash is sufficient to identify the target by computing the same hash.
 *
 * The invisible suffix starts with the sentinel U+2060; see
 * [InvisibleBytes] for the encoding. A visible 8-char Crockford base32 hash
 * on its own last line is also recognised for reactions.
 */
object MeshCoreReactionParser {

    /**
     * Result of parseChannelReaction; messageHash is always the 8-char lowercase form, so a target
     * is found by string equality with generateMessageHash over its body and timestamp.
     */
    data class ParsedChannelReaction(
        val emoji: String,
        val messageHash: String,
    )

    /**
     * A DM reaction to a specific message. Shape mirrors
     * [ParsedChannelReaction]; the hash is computed the same way as the
     * channel form, over (target body + sender timestamp).
     */
    data class ParsedDmReaction(
        val emoji: String,
        val messageHash: String,
    )

    /**
     * Result of parseReply: body is the visible text with the suffix removed, and messageHash has
     * the same 8-char form as in the reaction types.
     */
    data class ParsedReply(
        val body: String,
        val messageHash: String,
    )

    /**
     * Compute the 8-char Crockford base32-style hash ID that encodes a
     * message hash into a parseable token. This matches the hash used in
     * reaction text.
     *
     * @param text The message body text
     * @param senderTimestampSeconds The 4-byte LE timestamp the message was sent with
     * @return 8-character Crockford base32 string
     */
    fun generateMessageHash(text: String, senderTimestampSeconds: Int): String {
        /**
         * Returns the same string the parsers report, so a received hash is matched by recomputing
         * this over each candidate message's body and timestamp.
         */
        val hashBytes = generateMessageHashBytes(text, senderTimestampSeconds)
        return encodeCrockfordBase32(hashBytes, 0, 5)
    }

    /** Public accessor for the 5-byte raw hash, used when we need to compare bytes directly. */
    fun generateMessageHashBytes(text: String, senderTimestampSeconds: Int): ByteArray {
        // UTF-8 bytes of the body; any change in the text, including whitespace, gives a different
        // hash.
        val bytes = text.encodeToByteArray()
        // Little-endian split that treats the timestamp as 32 raw bits: 0x12345678 becomes bytes
        // 78 56 34 12.
        val tsBytes = byteArrayOf(
            (senderTimestampSeconds and 0xFF).toByte(),
            (senderTimestampSeconds ushr 8 and 0xFF).toByte(),
            (senderTimestampSeconds ushr 16 and 0xFF).toByte(),
            (senderTimestampSeconds ushr 24 and 0xFF).toByte(),
        )
        // Concatenates body and timestamp; body "hi" with timestamp 1 hashes the six bytes 68 69
        // 01 00 00 00.
        val toHash = ByteArray(bytes.size + tsBytes.size)
        bytes.copyInto(toHash)
        tsBytes.copyInto(toHash, bytes.size)
        return Sha256.digest(toHash).copyOfRange(0, 5) // First 5 bytes for 8-char Crockford encoding
    }

    private const val HASH_SENTINEL: Char = '\u2060'

    private const val CROCKFORD_ALPHABET = "0123456789abcdefghjkmnpqrstvwxyz"

    /**
     * Encode 5 bytes as 8 Crockford base32-style characters.
     *
     * Crockford base32 uses digits 0-9 and letters a-z excluding i, l, o, u.
     * This gives 32 characters: 0123456789abcdefghjkmnpqrstvwxyz
     */
    private fun encodeCrockfordBase32(bytes: ByteArray, offset: Int, length: Int): String {
        // Only 5 bytes fit the 40-bit fold below; any other length throws
        // IllegalArgumentException, and offset+5 must stay within the array.
        require(length == 5) { "reaction hash must be exactly 5 bytes (40 bits → 8 chars)" }
        // Big-endian unsigned fold of 5 bytes into a Long.
        var value = 0L
        for (i in 0 until 5) {
            // Masking with 0xFF stops negative bytes from sign-extending into the upper bits;
            // bytes 00 00 00 00 01 fold to 1.
            value = (value shl 8) or (bytes[offset + i].toLong() and 0xFFL)
        }
        // Encode as 40 bits = 8 chars × 5 bits, MSB first.
        val sb = StringBuilder(8)
        // Shifts 35, 30, …, 0 take eight 5-bit groups from the top, so value 1 encodes as
        // "00000001" and five 0xFF bytes as "zzzzzzzz".
        for (shift in 35 downTo 0 step 5) {
            val idx = ((value ushr shift) and 0x1FL).toInt()
            sb.append(CROCKFORD_ALPHABET[idx])
        }
        return sb.toString()
    }

    /**
     * Encode bytes as invisible text prefixed with the sentinel U+2060.
     * See [InvisibleBytes] for the scheme.
     */
    fun encodeInvisibleHash(bytes: ByteArray): String =
        InvisibleBytes.encode(HASH_SENTINEL, bytes)

    /**
     * Find the invisible 5-byte hash suffix in [text] and decode it to a
     * Crockford base32 hash string. Returns `(textWithoutSuffix, hash)` or
     * `null` when no parseable suffix is present.
     */
    fun decodeInvisibleHash(text: String): Pair<String, String>? {
        // The 5..5 range accepts exactly five payload bytes; the destructured text shadows the
        // parameter and holds only what precedes the suffix.
        val (text, bytes) = InvisibleBytes.decode(text, HASH_SENTINEL, 5..5) ?: return null
        return text to encodeCrockfordBase32(bytes, 0, 5)
    }

    /**
     * Decode a visible 8-char Crockford base32 hash on the last line of a
     * message text. Returns the text before that line and the normalised
     * lowercase hash string, or `null` when no parseable hash is present.
     */
    fun decodeVisibleHash(text: String): Pair<String, String>? {
        // Only the final line is examined and a newline is required, so a bare 8-char string with
        // nothing before it is never read as a hash.
        val newlineIndex = text.lastIndexOf('\n')
        if (newlineIndex < 0) return null
        val afterNewline = text.substring(newlineIndex + 1)
        // The length must be exactly 8, so trailing spaces or a carriage return disqualify the
        // line.
        if (afterNewline.length != 8) return null
        val expected = StringBuilder(8)
        for (ch in afterNewline) {
            // Each character is re-emitted from the canonical alphabet: "ABCDEFGH" becomes
            // "abcdefgh", 'O' becomes '0', and 'I' or 'L' become '1'. Any other character aborts
            // with null.
            val value = crockfordValue(ch) ?: return null
            expected.append(CROCKFORD_ALPHABET[value])
        }
        return text.substring(0, newlineIndex) to expected.toString()
    }

    /**
     * Maps a character case-insensitively to its 0–31 index, folding o to 0 and i or l to 1; u and
     * characters outside the alphabet give null.
     */
    private fun crockfordValue(ch: Char): Int? {
        return when (ch.lowercaseChar()) {
            'o' -> 0
            'i', 'l' -> 1
            else -> {
                val lower = ch.lowercaseChar()
                val idx = CROCKFORD_ALPHABET.indexOf(lower)
                if (idx < 0) null else idx
            }
        }
    }

    /**
     * Parse a channel post body that may be a Ramble reaction. Decodes the
     * invisible hash suffix (falling back to the visible form) and treats
     * the remainder as the emoji if it looks emoji-shaped (no letters or
     * digits).
     */
    fun parseChannelReaction(text: String): ParsedChannelReaction? {
        // When an invisible suffix is present its result is final: a head that is not emoji-shaped
        // returns null without trying the visible form.
        decodeInvisibleHash(text)?.let { (head, hash) ->
            if (isReactionEmoji(head)) return ParsedChannelReaction(emoji = head, messageHash = hash)
            return null
        }
        // Visible fallback; the head may carry an @[Name] mention around the emoji, which
        // visibleReactionEmoji strips.
        val (head, hash) = decodeVisibleHash(text) ?: return null
        val emoji = visibleReactionEmoji(head) ?: return null
        return ParsedChannelReaction(emoji = emoji, messageHash = hash)
    }

    /**
     * Parse a DM body that may be a Ramble reaction. Decodes the invisible
     * hash suffix (falling back to the visible form) and treats the
     * remainder as the emoji if it looks emoji-shaped.
     */
    fun parseDmReaction(text: String): ParsedDmReaction? {
        // Uses the same decision order as parseChannelReaction, so a text accepted by one of the
        // two is accepted by the other.
        decodeInvisibleHash(text)?.let { (head, hash) ->
            if (isReactionEmoji(head)) return ParsedDmReaction(emoji = head, messageHash = hash)
            return null
        }
        val (head, hash) = decodeVisibleHash(text) ?: return null
        val emoji = visibleReactionEmoji(head) ?: return null
        return ParsedDmReaction(emoji = emoji, messageHash = hash)
    }

    /**
     * Parse a post body that may be a Ramble reply. A reply is the inverse
     * of a reaction: a non-empty body that does NOT look emoji-shaped (so
     * we don't double-count reactions) followed by an invisible 5-byte hash.
     *
     * Returns `null` for plain messages, reactions, or anything without a
     * trailing invisible hash. Used for both channel and DM reply detection.
     */
    fun parseReply(text: String): ParsedReply? {
        // Replies are recognised only through the invisible suffix; a visible last-line hash never
        // yields a reply.
        val (head, hash) = decodeInvisibleHash(text) ?: return null
        // A suffix with nothing before it is no reply, and since isReactionEmoji rejects empty
        // text, no reaction either.
        if (head.isEmpty()) return null
        // Reactions have the same "emoji + trailing hash" shape — skip them
        // here so they are not treated as replies.
        if (isReactionEmoji(head)) return null
        return ParsedReply(body = head, messageHash = hash)
    }

    /**
     * Build the text Ramble sends as a channel reaction. The result is
     * `<emoji><invisible-encoded 5-byte hash>` — just the emoji followed by
     * an invisible 5-byte hash. No snippet, no `@[Sender]`, no leading
     * space: the hash is sufficient to identify the target by computing the
     * same hash.
     *
     * The hash is computed over `targetMessageBody || targetSenderTimestampSeconds_LE`.
     */
    fun buildChannelReactionText(
        emoji: String,
        targetBody: String,
        targetSenderTimestampSeconds: Int,
    ): String {
        // The target's own body and timestamp are hashed, not the emoji, so the receiver can match
        // the hash against a message it already holds.
        val hashBytes = generateMessageHashBytes(targetBody, targetSenderTimestampSeconds)
        return emoji + encodeInvisibleHash(hashBytes)
    }

    /**
     * Build the text Ramble sends as a reply:
     * `<body><invisible-encoded 5-byte hash>`.
     * The leading visible body is what the recipient sees; the invisible
     * suffix carries the target's hash.
     */
    fun buildReplyText(
        body: String,
        targetBody: String,
        targetSenderTimestampSeconds: Int,
    ): String {
        // The body is appended unchanged; a body that passes isReactionEmoji would be parsed back
        // as a reaction rather than a reply.
        val hashBytes = generateMessageHashBytes(targetBody, targetSenderTimestampSeconds)
        return body + encodeInvisibleHash(hashBytes)
    }

    /**
     * Build the text sent as a DM reaction:
     * `<emoji><invisible-encoded 5-byte hash>`, no separators. The hash is
     * computed over `targetMessageBody || targetSenderTimestampSeconds_LE`.
     * Identical shape to [buildChannelReactionText].
     */
    fun buildDmReactionText(
        emoji: String,
        targetBody: String,
        targetSenderTimestampSeconds: Int,
    ): String {
        val hashBytes = generateMessageHashBytes(targetBody, targetSenderTimestampSeconds)
        return emoji + encodeInvisibleHash(hashBytes)
    }

    /**
     * Pull a reaction emoji out of the message head before a visible hash.
     * Accepts a bare emoji, a leading non-empty mention followed directly by
     * the emoji (`@[Name]emoji`), or the emoji followed by a trailing
     * non-empty mention (`emoji@[Name]`).
     */
    private fun visibleReactionEmoji(head: String): String? {
        // Only the first "@[" decides the layout; without one, the whole head must be the emoji.
        val mentionIdx = head.indexOf("@[")
        if (mentionIdx < 0) {
            return head.takeIf { isReactionEmoji(it) }
        }
        if (mentionIdx == 0) {
            // Leading mention: in "@[Bob]👍" the closing bracket sits at 5 and "👍" is kept, while
            // "@[]👍" (end == 2) is rejected as an empty name.
            val end = head.indexOf(']', startIndex = 2)
            if (end < 0) return null
            if (end == 2) return null
            // Despite its name, prefix holds the text after the mention.
            val prefix = head.substring(end + 1)
            return prefix.takeIf { isReactionEmoji(it) }
        }
        // Trailing mention: the head must end with "]" with at least one character inside the
        // brackets; "👍@[Bob]" (mentionIdx 2, length 8) yields "👍", while "👍@[]" fails the length
        // check.
        if (!head.endsWith("]")) return null
        if (head.length - 1 <= mentionIdx + 2) return null
        val prefix = head.substring(0, mentionIdx)
        return prefix.takeIf { isReactionEmoji(it) }
    }

    /**
     * True when [s] starts with a non-ASCII, non-letter codepoint and
     * contains no whitespace, letters or digits.
     */
    private fun isReactionEmoji(s: String): Boolean {
        // Rejects empty text and any ASCII start, so "", ":)" and "ok" are never reactions.
        if (!s.startsWithEmojiLike()) return false
        // Reject anything with whitespace or letters/digits.
        for (ch in s) {
            if (ch.isWhitespace()) return false
            // Surrogate halves are neither letters nor digits, so characters outside the BMP pass;
            // "👍👍" passes while "👍a" fails.
            if (ch.code <= 0xFFFF && ch.isLetterOrDigit()) return false
        }
        return true
    }

    private fun String.startsWithEmojiLike(): Boolean {
        if (isEmpty()) return false
        // Reads a whole code point, so a leading surrogate pair is tested as one character.
        val cp0 = codePointAtCompat(0)
        // Accept any non-ASCII leading codepoint that is outside the BMP or
        // is not a letter/digit.
        if (cp0 < 0x80) return false
        // Any supplementary code point counts as emoji-like, while a BMP start such as "é" is
        // rejected as a letter.
        return cp0 > 0xFFFF || !cp0.toChar().isLetterOrDigit()
    }

    private fun String.codePointAtCompat(index: Int): Int {
        val hi = this[index]
        // Combines a surrogate pair: D83D DC4D gives (0x3D shl 10) + 0x4D + 0x10000 = 0x1F44D; an
        // unpaired surrogate is returned as its own code unit.
        if (hi.isHighSurrogate() && index + 1 < length) {
            val lo = this[index + 1]
            if (lo.isLowSurrogate()) {
                return ((hi.code - 0xD800) shl 10) + (lo.code - 0xDC00) + 0x10000
            }
        }
        return hi.code
    }
}
