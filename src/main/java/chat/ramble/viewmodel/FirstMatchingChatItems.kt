package chat.ramble.viewmodel

import chat.ramble.domain.model.ChatItem
import kotlinx.coroutines.flow.first

/**
 * Suspends until a [ChatViewModel._allChatItems] snapshot includes an item with [id]
 * and returns that snapshot.
 */
internal suspend fun firstMatchingChatItems(model: ChatViewModel, id: String): List<ChatItem> =
    model._allChatItems.first { containsChatItemId(it, id) }
