package chat.ramble.viewmodel

import chat.ramble.domain.model.ChatItem

/**
 * True when a chat-item snapshot carries any items.
 */
internal suspend fun hasChatItems(items: List<ChatItem>): Boolean =
    items.isNotEmpty()
