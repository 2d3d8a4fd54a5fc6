/*
 * Suppresses repeated APRS frames and messages by recording each key's first-seen time in
 * insertion-ordered maps and pruning from the oldest end on every check. Frames are keyed by
 * source, content hash and length over a short window; messages are keyed by source, addressee and
 * text over a longer one.
 */
package chat.ramble.protocol.aprs

import java.util.LinkedHashMap

/** Bounded, time-windowed duplicate suppression for APRS frames and messages. */
class AprsDedup(
    private val frameWindowMs: Long = FRAME_WINDOW_MS,
    private val messageWindowMs: Long = MESSAGE_WINDOW_MS,
) {
    private val frames = LinkedHashMap<String, Long>()
    private val messages = LinkedHashMap<String, Long>()

    fun isRepeatedFrame(
        source: String,
        info: ByteArray,
        nowMs: Long,
    ): Boolean = seen(
        frames,
        "$source|${info.contentHashCode()}|${info.size}",
        nowMs,
        frameWindowMs,
    )

    fun isRepeatedMessage(
        source: String,
        addressee: String,
        text: String,
        nowMs: Long,
    ): Boolean = seen(
        messages,
        "$source|$addressee|$text",
        nowMs,
        messageWindowMs,
    )

    private fun seen(
        map: LinkedHashMap<String, Long>,
        key: String,
        nowMs: Long,
        windowMs: Long,
    ): Boolean {
        // Oldest entries come first, so the loop drops them while they are expired or the map
        // exceeds MAX_ENTRIES, and stops at the first fresh one.
        val expired = map.entries.iterator()
        while (expired.hasNext()) {
            val (_, seenAt) = expired.next()
            if (nowMs - seenAt > windowMs || map.size > MAX_ENTRIES) {
                expired.remove()
            } else {
                break
            }
        }
        // With the 30000 ms frame window, a key seen at 0 is a repeat at 30000 but new at 30001; a
        // repeat keeps its original timestamp.
        map[key]?.let { seenAt ->
            if (nowMs - seenAt <= windowMs) return true
        }
        // A plain put would leave a re-seen key at its old position, so removing it first moves it
        // to the newest end.
        map.remove(key)
        map[key] = nowMs
        return false
    }

    companion object {
        const val FRAME_WINDOW_MS = 30_000L
        const val MESSAGE_WINDOW_MS = 300_000L
        private const val MAX_ENTRIES = 2_000
    }
}
