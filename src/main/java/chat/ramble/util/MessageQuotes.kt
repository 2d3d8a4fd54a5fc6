/*
 * Prepares message text for display: forDisplay optionally cuts the MeshCore quote block, expands
 * shortcodes and passes the result to render. render works line by line and relies on markerLength
 * to decide whether a line counts as quoted. The object keeps no state, so calls can run in any
 * order.
 */
package chat.ramble.util

import chat.ramble.protocol.meshcore.MeshCoreQuoteReply

/** Message body preparation for quoted-reply previews. */
object MessageQuotes {
  /** U+258F LEFT ONE EIGHTH BLOCK — replaces `>` in quote lines for display. */
  const val QUOTE_BAR = "\u258F"

  /**
   * Strips the MeshCore quote block (when [isThreaded]), expands emoji shortcodes, then
   * renders terminal-style `>` prefixes as [QUOTE_BAR].
   */
  fun forDisplay(
    body: String,
    isThreaded: Boolean,
  ): String =
    render(
      EmojiShortcodes.expand(
        when {
          // Falls back to the raw body when parse returns null, so an unparseable threaded message
          // still shows in full.
          isThreaded ->
            MeshCoreQuoteReply
              .parse(body)
              ?.displayBody
              ?: body
          else -> body
        },
      ),
    )

  /**
   * Replaces consecutive leading `>` markers on each line with [QUOTE_BAR].
   * Other lines are unchanged.
   */
  fun render(text: String): String {
    if (!text.contains('>')) return text
    val out = StringBuilder(text.length)
    // Splitting on '\n' keeps empty segments, and the newline is re-added before every line except
    // the first, so blank and trailing lines survive unchanged.
    text.split('\n').forEachIndexed { lineIndex, line ->
      if (lineIndex > 0) out.append('\n')
      // Any run of markers collapses to one bar: ">> hi" gives 3, so the output is QUOTE_BAR
      // followed by "hi".
      val markerLen = markerLength(line)
      if (markerLen == 0) {
        out.append(line)
      } else {
        out.append(QUOTE_BAR).append(line.substring(markerLen))
      }
    }
    return out.toString()
  }

  /**
   * Length of leading quote markers (`>` characters) and one optional following space,
   * or 0 if the line is not a quoted line.
   */
  private fun markerLength(line: String): Int {
    if (!line.startsWith(">")) return 0
    var i = 0
    while (i < line.length && line[i] == '>') i++
    if (i == line.length) return 0
    // A line made only of markers, or of markers plus one space, yields 0, so ">" and "> " stay as
    // typed.
    if (line[i] == ' ') i++
    return if (i != line.length) i else 0
  }
}
