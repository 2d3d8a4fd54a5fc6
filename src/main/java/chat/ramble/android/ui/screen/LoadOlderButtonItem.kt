/*
 * Supplies the content of a lazy list item that shows a full-width load-older text button. Its
 * click callback stores the id of the first chat item in pendingOlderAnchorIdState, then asks the
 * view model to load older messages, so code watching that state can keep the list anchored once
 * older entries appear above it. The callback is remembered and rebuilt only when the chat items
 * State object or the view model instance changes.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.ChatItem
import chat.ramble.viewmodel.ChatViewModel

internal class LoadOlderButtonItem(
    private val chatItemsState: State<List<ChatItem>>,
    private val vm: ChatViewModel,
    private val pendingOlderAnchorIdState: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        val composer = currentComposer
        val changed = 0
        // Skips the body and keeps the existing button when the change flags match the skip
        // pattern and the composer is skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1528229191, changed, -1, "chat.ramble.android.ui.screen.ChatScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:943)")
        }
        composer.startReplaceGroup(1227000542)
        // The key is the State object itself, not its value, so the callback is not recreated
        // every time the list changes. Instead it reads chatItemsState.value at click time.
        val loadOlderInvalid = composer.changed(chatItemsState) or composer.changedInstance(vm)
        var loadOlderAction = composer.rememberedValue()
        if (loadOlderInvalid || loadOlderAction == Composer.Empty) {
            loadOlderAction = fun() {
                // Remember the current first item so the list can stay anchored after older messages load
                val firstItem = chatItemsState.value.firstOrNull()
                // On an empty list, firstOrNull returns null, so the anchor is cleared to null
                // before loading starts.
                pendingOlderAnchorIdState.value = firstItem?.id
                vm.loadOlderMessages()
            }
            composer.updateRememberedValue(loadOlderAction)
        }
        composer.endReplaceGroup()
        TextButton(
            onClick = loadOlderAction as () -> Unit,
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            content = { Text("Load older messages") },
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
