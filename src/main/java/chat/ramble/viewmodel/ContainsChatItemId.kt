package chat.ramble.viewmodel

import chat.ramble.domain.model.ChatItem

/**
 * True when any [ChatItem] in the list has the given id.
 */
internal suspend fun containsChatItemId(items: List<ChatItem>, id: String): Boolean =
    items.any { it.id == id }
