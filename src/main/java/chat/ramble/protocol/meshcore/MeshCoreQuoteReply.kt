/*
 * Recognises quoted replies in message text and matches their quoted previews back to candidate
 * original messages. parse checks the mention header and the quote marker, returning null at the
 * first mismatch, then cuts the quote into previews. matchesTarget compares one preview with a
 * candidate body after previewSource strips that body's own mention.
 */
package chat.ramble.protocol.meshcore

/**
 * The MeshCore quoted-reply text convention: an `@[name]` mention header line, followed by a line starting
 * with `>` that carries the quoted preview, and then the reply text.
 *
 * [parse] splits such a text into its mention, quoted previews and display body. [matchesTarget] checks a
 * preview against a candidate body with its own `@[name]` mention stripped ([previewSource]). A preview
 * ending in `..` was truncated and is matched as a prefix.
 */
object MeshCoreQuoteReply {
    private const val TRUNCATION_SUFFIX = ".."

    /** A quoted preview, flagged when it ended with the truncation suffix. */
    data class Split(val preview: String, val truncated: Boolean)

    data class Parsed(
        val mentionName: String,
        val splits: List<Split>,
        /** The mention header followed by the text after the first line of the quote. */
        val displayBody: String,
    )

    /** Parses [text] as a quoted reply. Returns null when it isn't in that form. */
    fun parse(text: String): Parsed? {
        val newline = text.indexOf('\n')
        /**
         * A result of zero or less rejects both text with no newline and an empty header line.
         */
        if (newline <= 0) return null
        val header = text.substring(0, newline)
        if (!header.startsWith("@[") || !header.endsWith("]")) return null
        val mentionName = header.substring(2, header.length - 1)
        /**
         * Brackets inside the name are rejected, so a header such as '@[a]b]' does not parse.
         */
        if (mentionName.isEmpty() || mentionName.contains('[') || mentionName.contains(']')) return null
        val afterHeader = text.substring(newline + 1)
        if (!afterHeader.startsWith(">")) return null
        val body = afterHeader.substring(1)
        // Each newline in the body yields a split of everything before it. The display body keeps what
        // follows the first newline.
        val splits = ArrayList<Split>()
        var prefixLength: Int? = null
        var lineBreak = body.indexOf('\n')
        while (lineBreak >= 0) {
            // Each later split is a cumulative prefix, so previews spanning lines can still match;
            // e.g. body "hi..\nreply\nmore" gives ("hi", truncated) and ("hi..\nreply", exact),
            // with display rest "reply\nmore".
            if (prefixLength == null) prefixLength = lineBreak + 1
            val line = body.substring(0, lineBreak)
            splits.add(splitOf(line))
            lineBreak = body.indexOf('\n', lineBreak + 1)
        }
        /**
         * With no newline the whole body is the only preview and the display body is just the
         * header.
         */
        if (splits.isEmpty()) splits.add(splitOf(body))
        val rest = prefixLength?.let { body.substring(it) } ?: ""
        val displayBody = if (rest.isNotEmpty()) "$header\n$rest" else header
        return Parsed(mentionName, splits, displayBody)
    }

    private fun splitOf(raw: String): Split =
        if (raw.endsWith(TRUNCATION_SUFFIX)) {
            // For example "abc.." becomes preview "abc" with truncated set.
            Split(preview = raw.dropLast(TRUNCATION_SUFFIX.length), truncated = true)
        } else {
            Split(preview = raw, truncated = false)
        }

    /** Whether [targetBody]'s preview source matches [split]: as a prefix when truncated, exactly otherwise. */
    fun matchesTarget(split: Split, targetBody: String): Boolean {
        // An empty preview, as from '>' or '>..', never matches, since as a prefix it would match
        // every body.
        if (split.preview.isEmpty()) return false
        val source = previewSource(targetBody)
        return if (split.truncated) source.startsWith(split.preview) else source == split.preview
    }

    /** [body] with any leading `@[name]` mention segment stripped — the part a `>` preview comes from. */
    fun previewSource(body: String): String {
        if (!body.startsWith("@[")) return body
        // Searching from index 2 skips the opening '@['; e.g. "@[Ann]  hello" finds ']' at 5,
        // skips the spaces and returns "hello".
        var index = body.indexOf(']', startIndex = 2)
        if (index < 0) return body  // unbalanced — nothing to strip
        index++
        while (index < body.length && body[index].isWhitespace()) index++
        return body.substring(index)
    }
}
