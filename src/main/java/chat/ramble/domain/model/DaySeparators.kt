/*
 * Walks chat items in order and emits a day header whenever an item's local day differs from the
 * previous one. Today and yesterday are labelled by name, and other days go through label. A
 * header is emitted at every change of day, so items must be sorted by timestamp to get exactly
 * one header per day.
 */
package chat.ramble.domain.model

/**
 * Inserts a [ChatItem.DaySeparator] before each run of [items] that falls on a
 * new calendar day. When the last separator belongs to a day before today, a
 * final "Today" separator is appended at the end of the list.
 *
 * Day boundaries are injected through [dayStart] (returns the epoch-millis of
 * local midnight for the given timestamp) so the helper stays Android-free and
 * testable with a fake calendar.
 *
 * The separator headers carry their `dayStart`, while the bottom footer
 * carries `todayStart`.
 */
fun insertDaySeparators(
    items: List<ChatItem>,
    nowMs: Long,
    dayStart: (Long) -> Long,
    label: (Long) -> String,
): List<ChatItem> {
    if (items.isEmpty()) return items
    val todayStart = dayStart(nowMs)
    // One millisecond before today's midnight falls in yesterday, so its day start is yesterday's
    // midnight even when that day is shorter or longer than usual.
    val yesterdayStart = dayStart(todayStart - 1)
    val out = ArrayList<ChatItem>(items.size + 4)
    var lastDayStart = Long.MIN_VALUE
    // Next-day-start sentinel lets us omit the dayStart call for messages
    // within the same calendar day, so per-day boundary computation runs
    // once per run of same-day messages rather than once per message.
    var nextDayStart = Long.MIN_VALUE
    for (item in items) {
        val ts = item.timestampMs
        // A cached window from lastDayStart up to nextDayStart skips the dayStart call. The first
        // item always misses this window because lastDayStart is still the MIN_VALUE sentinel.
        val inLiveDay = lastDayStart != Long.MIN_VALUE && ts >= lastDayStart && ts < nextDayStart
        if (!inLiveDay) {
            val itemDayStart = dayStart(ts)
            if (itemDayStart != lastDayStart) {
                out.add(daySeparator(todayStart, yesterdayStart, label, itemDayStart))
                lastDayStart = itemDayStart
                // Ask once what day follows the one we just opened; that
                // answer bounds the cheap-membership window for the run
                // of messages that share this day. Stepping 30 hours lands
                // in the next day even when the day is longer than 24 hours.
                nextDayStart = dayStart(itemDayStart + 30L * 60L * 60L * 1000L)
            }
        }
        out.add(item)
    }
    // For example, if the newest item is from yesterday, the list ends with a Today footer. If the
    // last run is today or later, no footer is added.
    if (lastDayStart < todayStart) {
        out.add(daySeparator(todayStart, yesterdayStart, label, todayStart))
    }
    return out
}

private fun daySeparator(
    todayStart: Long,
    yesterdayStart: Long,
    label: (Long) -> String,
    dayStart: Long,
): ChatItem.DaySeparator = ChatItem.DaySeparator(
    dayStartMs = dayStart,
    label = when (dayStart) {
        todayStart -> "Today"
        yesterdayStart -> "Yesterday"
        else -> label(dayStart)
    },
    isToday = dayStart == todayStart,
)
