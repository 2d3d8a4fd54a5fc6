/*
 * Assigns bubble-layout flags to the text messages of a flat chat list and returns a list in which
 * each text message is replaced, at its own index, by a flagged copy. groupMessages first indexes
 * the text entries. It then finds run boundaries from span, count and author, keys each entry by
 * local day through the injected dayStart, and caches emoji-only checks lazily. A last pass
 * derives the head, tail, join, timestamp and reply flags. isEmojiOnlyBubble tests the body as it
 * is displayed, not the raw text.
 */
package chat.ramble.domain.model

import chat.ramble.util.MessageEmoji
import chat.ramble.util.MessageQuotes

/**
 * Split a time-ordered [items] list into bubble runs, replacing every text message
 * with a copy that carries its run flags. Other items are returned unchanged.
 * Pure function.
 *
 * A run breaks when its span or message count gets too large, or when the author
 * changes (or a non-text item sits in between) after more than a short span.
 * A head is also forced by a calendar-day change, by reactions on the bubble above,
 * and, in channels, after six bubbles.
 *
 * @param isChannel channel threads use looser span and count limits than DMs.
 * @param dayStart maps an epoch-ms instant to the epoch-ms of its local-day start.
 */
fun groupMessages(
    items: List<ChatItem>,
    isChannel: Boolean,
    dayStart: (Long) -> Long,
): List<ChatItem> {
    if (items.isEmpty()) return items

    /** One renderable message and its index in the flat [ChatItem] list. */
    data class Entry(val idx: Int, val tm: ChatItem.TextMessage)

    val entries = ArrayList<Entry>()
    items.forEachIndexed { i, item ->
        if (item is ChatItem.TextMessage) entries.add(Entry(i, item))
    }
    // With no text messages there is nothing to flag, so the very same list instance is returned.
    if (entries.isEmpty()) return items

    // Pass 1 — run boundaries from span, message count and author change.
    val runStart = BooleanArray(entries.size)
    var start = 0
    for (j in 1 until entries.size) {
        val cur = entries[j].tm.message
        val prev = entries[j - 1]
        // A non-text item sits between the two messages.
        val hasForwardGap = prev.idx != entries[j].idx - 1
        // Span is measured from the first message of the current run, not from the previous
        // message, so steady traffic still breaks a DM run once ten minutes have passed since its
        // start.
        val span = cur.timestampMs - entries[start].tm.message.timestampMs
        val count = j - start
        val authorChange = cur.fromContactId != prev.tm.message.fromContactId || hasForwardGap

        // Example in a DM: a new author 90 s after the run start merges, since 90 000 < 120 000,
        // but at 150 s it starts a new run. Separately, the eleventh message (count 10) always
        // starts a new run.
        val merge = span < (if (isChannel) 1_200_000L else 600_000L) &&
                count < (if (isChannel) 20 else 10) &&
                (!authorChange || span < (if (isChannel) 240_000L else 120_000L))
        if (!merge) start = j
        runStart[j] = !merge
    }

    // Pass 2 — calendar day per message.
    val dayKey = LongArray(entries.size)
    var cachedBase = Long.MIN_VALUE
    var cachedEnd = Long.MIN_VALUE
    for (j in entries.indices) {
        val ts = entries[j].tm.message.timestampMs
        // Messages inside [cachedBase, cachedEnd) reuse the cached day, so dayStart is called only
        // when a message leaves the cached day.
        if (cachedBase == Long.MIN_VALUE || ts < cachedBase || ts >= cachedEnd) {
            val ds = dayStart(ts)
            cachedBase = ds
            // Start of the following day.
            cachedEnd = dayStart(ds + 30 * 60 * 60 * 1000L)
        }
        dayKey[j] = cachedBase
    }
    // A run boundary or a change of calendar day.
    val boundary = BooleanArray(entries.size) { j -> j > 0 && (runStart[j] || dayKey[j] != dayKey[j - 1]) }

    // Pass 3 — emoji-only classification, computed lazily per entry.
    val eo = ByteArray(entries.size) { 0 }     // 0 uncomputed, 1 false, 2 true
    fun emojiOnlyAt(j: Int): Boolean {
        if (eo[j] == 0.toByte()) eo[j] =
            if (isEmojiOnlyBubble(entries[j].tm.message)) 2.toByte() else 1.toByte()
        return eo[j] == 2.toByte()
    }

    // Pass 4 — flags per entry, then generate new items.
    val assigned = LinkedHashMap<Int, ChatItem.TextMessage>()
    var runCount = 0
    var headStart = 0
    for (j in entries.indices) {
        val (idx, tm) = entries[j]
        val msg = tm.message
        val prevE = entries.getOrNull(j - 1)
        val nextE = entries.getOrNull(j + 1)
        // Neighbours only count when directly adjacent in the flat list.
        val prevM = prevE?.takeIf { it.idx == idx - 1 }?.tm?.message
        val nextM = nextE?.takeIf { it.idx == idx + 1 }?.tm?.message

        val prevHasReactions = prevM?.reactions?.isNotEmpty() == true
        val hasReactions = msg.reactions.isNotEmpty()
        val verified = msg.verifiedInbound

        val showHead = !(prevM != null && prevM.fromContactId == msg.fromContactId &&
                prevM.verifiedInbound == verified && !prevHasReactions && !boundary[j] &&
                (!isChannel || runCount < 6))
        // runCount counts bubbles since the last head. In a channel the seventh same-author bubble
        // sees runCount 6, so it is forced to a head and the count resets to 1.
        runCount = if (showHead) 1 else runCount + 1
        // Uses the updated runCount, so in a channel the sixth bubble shows a tail that matches
        // the forced head below it.
        val showTail = !(nextM != null && nextM.fromContactId == msg.fromContactId &&
                nextM.verifiedInbound == verified && !hasReactions &&
                (j + 1 >= entries.size || !boundary[j + 1]) &&
                (!isChannel || runCount < 6))

        // Joined to a non-emoji neighbour of the same run (or carrying a reply).
        val joinsPrev = !showHead && (prevM == null || !emojiOnlyAt(j - 1)) || msg.replyToId != null
        val joinsNext = !showTail && (nextM == null || !emojiOnlyAt(j + 1))

        // First entry of the current same-author stretch, used for the timestamp rule.
        val prevAnyM = prevE?.tm?.message
        // A new stretch begins on an author or verification change, a non-text gap, or any run or
        // day boundary.
        if (j == 0 || prevAnyM == null || msg.fromContactId != prevAnyM.fromContactId ||
            prevAnyM.verifiedInbound != verified || prevM == null || boundary[j]
        ) headStart = j
        val sinceHead = j - headStart
        val headSpan = msg.timestampMs - entries[headStart].tm.message.timestampMs
        // Example: in one stretch the tenth message (sinceHead 9) and all later ones show a
        // timestamp, as does any message more than 300 000 ms after the stretch head.
        val showTimestamp = sinceHead == 0 || sinceHead >= 9 || headSpan > 5 * 60 * 1000L

        // Quotes the message directly above it.
        val replyDecorate = msg.replyToId != null && msg.replyToId == prevAnyM?.id

        assigned[idx] = tm.copy(
            msg,
            showHead,
            showTail,
            joinsPrev,
            joinsNext,
            showTimestamp,
            runStart[j],
            replyDecorate,
        )
    }

    // Only text messages have entries in assigned, so every other item keeps its original object.
    return items.mapIndexed { i, item -> assigned[i] ?: item }
}

/**
 * Whether the displayed body of [msg] consists of emoji only.
 */
private fun isEmojiOnlyBubble(msg: Message): Boolean =
    MessageEmoji.isEmojiOnly(
        MessageQuotes.forDisplay(msg.body, isThreaded = msg.replyToId != null),
    )
