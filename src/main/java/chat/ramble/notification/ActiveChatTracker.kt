/*
 * Publishes the id of the chat on screen as a StateFlow; a channel id takes precedence over a DM
 * id.
 */
package chat.ramble.notification

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Tracks which channel or DM the user is currently looking at. */
class ActiveChatTracker {
    private val _activeChatId = MutableStateFlow<String?>(null)
    val activeChatId: StateFlow<String?> = _activeChatId

    fun setActiveChat(channelId: String?, dmContactId: String?) {
        _activeChatId.value = channelId ?: dmContactId
    }

    fun clearActiveChat(chatId: String?) {
        // Null always clears; any other id clears only if it is still the active one, so a stale
        // clear leaves a newer chat in place.
        if (chatId == null || _activeChatId.value == chatId) _activeChatId.value = null
    }
}
