/*
 * Holds a one-shot navigation request as a StateFlow that an observer acts on and then clears with
 * consume, plus a scroll target kept outside the flow.
 */
package chat.ramble.notification

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Pending navigation request to a chat or a network home screen. */
class PendingChatNavigation {
    private val _pending = MutableStateFlow<PendingChat?>(null)
    val pending: StateFlow<PendingChat?> = _pending.asStateFlow()

    private var scrollTarget: Pair<String, String>? = null  // channelId to messageId

    fun request(channelId: String?, dmContactId: String?, scrollToMessageId: String? = null) {
        if (channelId == null && dmContactId == null) return
        // A scroll target is kept only for channel requests; a DM request or missing message id
        // drops any earlier one.
        scrollTarget = if (channelId != null && scrollToMessageId != null) channelId to scrollToMessageId else null
        _pending.value = PendingChat(channelId, dmContactId)
    }

    /**
     * Returns the message id once, only to a caller on the same channel; a mismatch leaves it
     * stored.
     */
    fun takeScrollTarget(scrollChannelId: String?): String? {
        val st = scrollTarget ?: return null
        if (st.first != scrollChannelId) return null
        scrollTarget = null
        return st.second
    }

    fun requestNetworkHome(networkId: String) {
        _pending.value = PendingChat(null, null, networkHomeId = networkId)
    }

    fun consume() { _pending.value = null }

    data class PendingChat(val channelId: String?, val dmContactId: String?, val networkHomeId: String? = null)
}
