/*
 * Unread conversations elsewhere, shown as peeks while a chat is open: one per network with
 * unread channels, one per unread DM, never the conversation on screen.
 */
package chat.ramble.domain.model

enum class UnreadPeekKind {
    NETWORK,
    DM,
}

/**
 * One unread conversation, or after [buildUnreadPeek] one peek. [id] is the network id for a
 * NETWORK item and the contact id for a DM; [conversationId] is the channel conversation key or
 * the DM contact id.
 */
data class UnreadPeekItem(
    val kind: UnreadPeekKind,
    val id: String,
    val unreadCount: Int,
    val networkId: String?,
    val conversationId: String,
    val targetChannelId: String?,
    val targetDmContactId: String?,
)

/**
 * Drops the candidates of [currentConversationId] and folds the NETWORK candidates into one peek
 * per network, summing their unread counts and opening the first of its channels. DM candidates
 * pass through one each. Networks keep their first-seen order, ahead of the DMs.
 */
fun buildUnreadPeek(
    candidates: List<UnreadPeekItem>,
    currentConversationId: String?,
): List<UnreadPeekItem> {
    val others = candidates.filter { it.conversationId != currentConversationId }
    val networks = others
        .filter { it.kind == UnreadPeekKind.NETWORK }
        .groupBy { it.networkId ?: it.id }
        .map { (networkId, items) ->
            items.first().copy(id = networkId, unreadCount = items.sumOf { it.unreadCount })
        }
    return networks + others.filter { it.kind == UnreadPeekKind.DM }
}
