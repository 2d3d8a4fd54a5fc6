/*
 * Groups duplicate incoming messages for display without touching stored rows. runs walks the
 * display-ordered list once and attaches each message either to the current run head, using
 * isRepeatOf, or to the first bulletin with the same NWS fingerprint. The resulting head-to-copies
 * map drives mergedReactions, which folds every copy's reactions into the head bubble, and
 * othersInRun, which picks the rows a delete action also removes.
 */
package chat.ramble.util

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Reaction
import chat.ramble.protocol.aprs.NwsBulletin

/**
 * Squashes consecutive duplicate messages in a view.
 *
 * The triggers are feeds that re-issue a whole batch on every tick (the NWS bulletin
 * feed) and packets arriving twice over two interfaces at once. Both are benign, but
 * stacking the same bubble five times makes the UI unreadable. Grouping is cheap here
 * because the merged conversation already sorts by receive time, so a repeat lands next
 * to the original.
 *
 * Pure UI logic: the store keeps every row as received. Deleting happens only through an
 * explicit per-bubble action (see [othersInRun]).
 */
object MessageDuplicates {

    /** How close two identical messages must be to collapse into one. */
    const val WINDOW_MS = 10 * 60_000L

    fun isRepeatOf(first: Message, next: Message): Boolean {
        if (first.isOutgoing || next.isOutgoing) return false
        if (next.fromContactId != first.fromContactId) return false
        if (next.body.trim() != first.body.trim()) return false
        // An empty body is never a spam signature: it is usually a media attachment
        // whose URL was stripped from the display body.
        if (next.body.isBlank()) return false
        if (next.replyToId != first.replyToId) return false
        // Only collapse closely spaced twins, and only when next does not precede first.
        val gap = next.timestampMs - first.timestampMs
        // The range is inclusive at both ends: with first at 1_000 ms, a twin at 601_000 ms (gap
        // 600_000) collapses, one at 601_001 does not, and a negative gap never does.
        return gap in 0..WINDOW_MS
    }

    /**
     * Runs of consecutive copies among [messages] (display order): the first of each run
     * maps to the ids of the copies that follow it. Messages with no twin have no entry.
     * Twins of an NWS bulletin are runs by construction (the hazard fingerprint is the dedup
     * key).
     */
    fun runs(messages: List<Message>): Map<String, List<String>> {
        val result = mutableMapOf<String, MutableList<String>>()
        // The current run head; each later message is compared with it rather than with its
        // predecessor, so a run extends only while copies stay within the window of the head.
        var first: Message? = null
        // Bulletin twins are not necessarily adjacent, so every bulletin is tracked by
        // fingerprint and a re-issue lands in its run wherever it surfaces.
        val firstByFingerprint = mutableMapOf<String, String>()
        for (message in messages) {
            // Outgoing messages get no fingerprint, so they never join or start a bulletin run.
            val fingerprint = if (message.isOutgoing) null else NwsBulletin.fromBody(message.body)?.dedupKey
            val keeper = fingerprint?.let { firstByFingerprint[it] }
            if (keeper != null) {
                result.getOrPut(keeper) { mutableListOf() }.add(message.id)
                // A bulletin copy skips the adjacency check and leaves first unchanged. Example:
                // bulletin A, message B, then bulletin A' with A's fingerprint gives A -> [A'].
                continue
            }
            if (fingerprint != null) firstByFingerprint[fingerprint] = message.id

            val current = first
            if (current != null && isRepeatOf(current, message)) {
                result.getOrPut(current.id) { mutableListOf() }.add(message.id)
            } else {
                first = message
            }
        }
        return result
    }

    /** Reactions from every copy of the message — any copy can carry them.
     * De-duplicated, head's copy first. */
    fun mergedReactions(head: Message, copies: List<Message>): List<Reaction> =
        (head.reactions + copies.flatMap { it.reactions })
            .distinctBy { it.fromContactId to it.emoji }

    /** The messages in [messageId]'s duplicate run other than that message itself — the
     * targets of the "delete this and its duplicates" action. Empty when unique. */
    fun othersInRun(messages: List<Message>, messageId: String): List<Message> {
        // runs is recomputed over the whole list, so the run found is the one the view grouped,
        // and ids map back to messages through byId.
        val byId = messages.associateBy { it.id }
        val run = runs(messages).entries
            .firstOrNull { (head, copies) -> messageId == head || messageId in copies }
            ?: return emptyList()
        // The head is included and the target removed, so asking from a copy returns the head plus
        // the other copies.
        return (listOf(run.key) + run.value)
            .filter { it != messageId }
            .mapNotNull { byId[it] }
    }
}
