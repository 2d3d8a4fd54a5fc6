package chat.ramble.util

/**
 * Detects fenced ` ``` ` code blocks the sender pasted into a message so the
 * renderer can give them a distinct block treatment. Pure text logic — the
 * renderer does the styling.
 *
 * A block is an OPENING fence line (` ``` ` alone, or ` ```<lang> `) through
 * the next bare ` ``` ` CLOSING fence line. The tag is dropped; we don't
 * syntax-highlight. An unclosed opening fence never becomes a block; it stays
 * literal text.
 *
 * Contract used by [split]:
 *  - `null` → the whole body is one ordinary text message (no fences, or no
 *    opening fence with a matching closing fence).
 *  - a list of segments → render each in order: `Text` as ordinary text,
 *    `Code` as a code block.
 */
object MessageCodeBlocks {

    sealed class Segment {
        /** A code body between fences, without the fence lines or lang tag. */
        data class Code(val code: String) : Segment()

        /** Non-blank body text, trimmed of leading and trailing newlines. */
        data class Text(val text: String) : Segment()
    }

    fun hasCodeBlock(body: String): Boolean = split(body) != null

    fun split(body: String): List<Segment>? {
        if (!body.contains(FENCE)) return null
        val lines = body.split('\n')
        val parts = mutableListOf<Segment>()
        val textLines = mutableListOf<String>()
        var foundBlock = false
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (isOpeningFence(line)) {
                val closeIdx = (i + 1 until lines.size).firstOrNull { isClosingFence(lines[it]) }
                if (closeIdx != null) {
                    // Complete block: flush pending prose, emit the code (drop
                    // the opening fence line entirely — including any lang tag).
                    flushText(textLines, parts)
                    parts += Segment.Code(lines.subList(i + 1, closeIdx).joinToString("\n"))
                    foundBlock = true
                    i = closeIdx + 1 // continue past the closing fence
                    continue
                }
            }
            // Close fence with no matching open, or an unclosed opening fence
            // (lang tag or not) — keep as literal text.
            textLines += line
            i++
        }
        flushText(textLines, parts)
        return if (foundBlock) parts else null
    }

    private const val FENCE = "```"

    private fun flushText(text: MutableList<String>, into: MutableList<Segment>) {
        val joined = text.joinToString("\n")
        text.clear()
        if (joined.isNotBlank()) into += Segment.Text(joined.trim('\n'))
    }

    /**
     * An opening fence is ` ``` ` followed by an optional language tag — any run
     * of non-whitespace
     * containing no backticks (`python`, `c++`, `objective-c`, …). A lone
     * ` ``` ` qualifies; ` ```` ` does not.
     */
    private fun isOpeningFence(line: String): Boolean {
        val r = line.trim()
        if (!r.startsWith(FENCE)) return false
        val tag = r.removePrefix(FENCE)
        return !tag.any { it == '`' } && !tag.any { it.isWhitespace() }
    }

    /** A bare closing ` ``` ` fence (no tag). */
    private fun isClosingFence(line: String): Boolean = line.trim() == FENCE
}
