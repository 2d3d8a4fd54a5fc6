/*
 * Publishes the captured item as the selected ping. The cast throws if the item is not a
 * ChatItem.Ping.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.MutableState
import chat.ramble.domain.model.ChatItem

internal class PingSelector(
    private val item: ChatItem,
    private val selectedPing: MutableState<ChatItem.Ping?>,
) : () -> Unit {
    override fun invoke() {
        selectedPing.value =
            item as ChatItem.Ping
    }
}
