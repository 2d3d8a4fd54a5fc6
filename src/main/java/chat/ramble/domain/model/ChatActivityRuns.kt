/*
 * Builds group-feed data from activity runs: positionFixes turns a run's position and waypoint
 * records into map fixes, and foldMutedMessages merges incoming messages from muted contacts into
 * the runs before them. The fold collects runs in a private Pending holder, then rebuilds each
 * run's summary in one final pass.
 */

package chat.ramble.domain.model

const val GROUP_POSITION_MINIMAPS_MAX = 6

/**
 * The group-channel rendering: position fixes from [ActivityType.POSITION]
 * records and non-deleted waypoints, newest first, one entry per key, at
 * most [GROUP_POSITION_MINIMAPS_MAX]. Positions at exactly 0,0 are skipped.
 */
fun ChatActivityItem.positionFixes(): List<GroupPositionFix> = records
    .asSequence()
    .mapNotNull { record ->
        when (val payload = record.payload) {
            is ActivityPayload.Position -> {
                // Position payloads count only on POSITION records; missing coordinates skip the
                // record.
                if (record.packetType != ActivityType.POSITION) return@mapNotNull null
                val lat = payload.latitudeE7 ?: return@mapNotNull null
                val lon = payload.longitudeE7 ?: return@mapNotNull null
                if (lat == 0 && lon == 0) return@mapNotNull null
                // Coordinates are stored as degrees times 10^7, e.g. 374000000 becomes 37.4; fixes
                // are later sorted newest first, so distinctBy keeps the newest fix per key.
                GroupPositionFix(record.fromContactId, lat / 1e7, lon / 1e7, record.timestampMs)
            }
            is ActivityPayload.Waypoint ->
                if (payload.isDeleted) {
                    null
                } else {
                    GroupPositionFix(
                        contactId = record.fromContactId,
                        latitude = payload.latitudeE7 / 1e7,
                        longitude = payload.longitudeE7 / 1e7,
                        timestampMs = record.timestampMs,
                        waypointName = payload.name,
                        waypointId = payload.waypointId,
                    )
                }
            else -> null
        }
    }.sortedByDescending { it.timestampMs }
    .distinctBy { it.key }
    .take(GROUP_POSITION_MINIMAPS_MAX)
    .toList()

/**
 * Folds per-contact-muted incoming messages into the preceding activity run
 * ("X sent a message (muted)"). Muted messages that don't follow an activity
 * run start a fresh muted-only run.
 */
fun foldMutedMessages(
    items: List<ChatItem>,
    mutedContactIds: Set<String>,
    labelFor: (String) -> String,
): List<ChatItem> {
    // With nobody muted, the input list itself is returned.
    if (mutedContactIds.isEmpty()) return items
    class Pending(val base: ChatActivityItem, val muted: MutableList<Message>)

    // Holds plain ChatItems and Pending runs side by side until the final map turns each Pending
    // back into an ActivityGroup.
    val result = ArrayList<Any>(items.size)
    for (item in items) {
        val message = (item as? ChatItem.TextMessage)?.message
        /**
         * Only incoming text messages from muted contacts fold; any other item is kept and ends
         * the current run.
         */
        val isMuted = message != null && !message.isOutgoing && message.fromContactId in mutedContactIds
        if (isMuted) {
            // With no run before it, a muted message opens one with id "muted:" plus the message
            // id and an empty summary.
            val last = result.lastOrNull()
            when (last) {
                is Pending -> last.muted.add(message!!)
                is ChatItem.ActivityGroup -> {
                    // The activity run is swapped for a Pending in place, so later muted messages
                    // in a row join the same run.
                    result[result.lastIndex] = Pending(last.item, mutableListOf(message!!))
                }
                else -> result.add(
                    Pending(
                        ChatActivityItem("muted:${message!!.id}", message.timestampMs, "", emptyList()),
                        mutableListOf(message),
                    ),
                )
            }
        } else {
            result.add(item)
        }
    }
    return result.map { entry ->
        when (entry) {
            is Pending -> {
                val muted = entry.base.mutedMessages + entry.muted
                val mutedLine = mutedSummary(muted, labelFor)
                // An empty base summary marks a muted-only run, so the muted line stands alone.
                val summary = if (entry.base.summary.isEmpty()) {
                    mutedLine
                } else {
                    entry.base.summary + ", " + mutedLine
                }
                ChatItem.ActivityGroup(entry.base.copy(summary = summary, mutedMessages = muted))
            }
            else -> entry as ChatItem
        }
    }
}

private fun mutedSummary(messages: List<Message>, labelFor: (String) -> String): String {
    val byAuthor = messages.groupBy { it.fromContactId }
    // Names the author with the most messages, the first on a tie; the list is never empty here.
    // Example: two from A and one from B gives "A and 1 other sent 3 messages (muted)".
    val top = byAuthor.maxBy { it.value.size }
    val head = labelFor(top.key)
    val others = byAuthor.size - 1
    val who = if (others == 0) head else "$head and $others ${if (others == 1) "other" else "others"}"
    val what = if (messages.size == 1) "a message" else "${messages.size} messages"
    return "$who sent $what (muted)"
}
