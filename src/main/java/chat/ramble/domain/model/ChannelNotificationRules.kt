/*
 * Maps a channel's notification level to UI and alert decisions: whether it shows badges or
 * emphasis, the badge for one conversation row, whether a new message notifies, and the combined
 * badge for a tab. The functions are pure and independent; aggregateBadge reuses showsBadges to
 * pick which rows count.
 */

package chat.ramble.domain.model

/** Whether this level drives a numeric unread badge at all. */
val ChannelNotificationLevel.showsBadges: Boolean
    get() = this == ChannelNotificationLevel.ALL || this == ChannelNotificationLevel.MENTIONS

/** Whether this level bolds names and shows the unread dot signal. */
val ChannelNotificationLevel.emphasizesUnread: Boolean
    get() = this != ChannelNotificationLevel.MUTE

/**
 * A level-aware row badge from the two unread counters a conversation row
 * carries. Mentions take precedence: even in an ALL channel, a new mention
 * trumps the plain unread count.
 */
fun ChannelNotificationLevel.rowBadge(unreadTotal: Int, mentionUnread: Int): UnreadBadge = when (this) {
    // Quiet levels never badge, whatever the counters say.
    ChannelNotificationLevel.NONE,
    ChannelNotificationLevel.MUTE,
    -> UnreadBadge.NONE
    ChannelNotificationLevel.ALL,
    ChannelNotificationLevel.MENTIONS,
    -> if (mentionUnread > 0) {
        // The number shows mentions only, e.g. unreadTotal 7 with mentionUnread 2 gives a badge of
        // 2; under ALL the plain unread count is never shown as a number.
        UnreadBadge(mentionUnread, false)
    } else if (unreadTotal > 0) {
        // Unread rows without any mention: dot, no number.
        UnreadBadge(0, true)
    } else {
        UnreadBadge.NONE
    }
}

/**
 * Whether a freshly inserted incoming message fires an in-app notification
 * under this level. Under MENTIONS only messages that @-mention this node
 * ([mentionsSelf]) notify.
 */
fun ChannelNotificationLevel.shouldNotify(mentionsSelf: Boolean): Boolean = when (this) {
    ChannelNotificationLevel.NONE,
    ChannelNotificationLevel.MUTE,
    -> false
    ChannelNotificationLevel.ALL -> true
    ChannelNotificationLevel.MENTIONS -> mentionsSelf
}

/**
 * Aggregate badge for a tab from per-row (level, unreadTotal, mentionUnread)
 * triples: the grand total of badge-showing rows' `mentionUnread` shown as a
 * number, else a dot when any such row has unreads beyond its mentions.
 */
fun aggregateBadge(rows: List<Triple<ChannelNotificationLevel, Int, Int>>): UnreadBadge {
    var total = 0
    var anyUnread = false
    rows.forEach { (level, unreadTotal, mentionUnread) ->
        if (level.showsBadges) {
            total += mentionUnread
            // Only unreads beyond the mentions light the dot, e.g. (ALL, 5, 2) adds 2 to total and
            // sets anyUnread.
            if (unreadTotal > mentionUnread) anyUnread = true
        }
    }
    return when {
        // Any counted mention wins over the dot.
        total > 0 -> UnreadBadge(total, false)
        anyUnread -> UnreadBadge(0, true)
        else -> UnreadBadge.NONE
    }
}
