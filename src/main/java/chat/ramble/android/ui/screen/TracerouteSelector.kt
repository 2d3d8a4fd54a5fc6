/*
 * Publishes the captured item as the selected traceroute. The cast throws ClassCastException if
 * the item is not a ChatItem.Traceroute.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.MutableState
import chat.ramble.domain.model.ChatItem

internal class TracerouteSelector(
    private val item: ChatItem,
    private val selectedTraceroute: MutableState<ChatItem.Traceroute?>,
) : () -> Unit {
    override fun invoke() {
        selectedTraceroute.value =
            item as ChatItem.Traceroute
    }
}
