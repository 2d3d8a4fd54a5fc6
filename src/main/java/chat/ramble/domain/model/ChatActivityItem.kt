package chat.ramble.domain.model

/**
 * One activity event or a collapsed run of consecutive, related events
 * shown as a single feed line. The [summary] is a pre-resolved English line
 * that view/text formatters can use directly.
 */
data class ChatActivityItem(
    val id: String,
    val timestampMs: Long,
    val summary: String,
    val records: List<ActivityRecord>,
    /** Per-contact-muted incoming messages folded into this run ([foldMutedMessages]). */
    val mutedMessages: List<Message> = emptyList(),
)
