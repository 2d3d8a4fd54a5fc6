/*
 * Stores the captured message in contextMenuMessage so that UI observing that state can show its
 * context menu.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.MutableState
import chat.ramble.domain.model.Message

internal class ContextMenuMessageSetter(
    private val msg: Message,
    private val contextMenuMessage: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        contextMenuMessage.value = msg
    }
}
