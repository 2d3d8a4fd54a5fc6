/*
 * Draws a sticky header for a day break in the chat list by passing its chat item's label to
 * DaySeparatorRow.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import chat.ramble.domain.model.ChatItem

/**
 * entry must be a ChatItem.DaySeparator; any other ChatItem subtype makes the cast in invoke throw
 * ClassCastException.
 */
internal class DaySeparatorStickyHeader(
    private val entry: ChatItem,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        headerScope: LazyItemScope,
    ) {
        val composer = currentComposer
        val changed = 0
        // Skips redrawing when the change flags match the skip pattern and the composer is
        // skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -851472107,
                changed,
                -1,
                "chat.ramble.android.ui.screen.ChatScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:1128)"
            )
        }
        DaySeparatorRow(
            label = (entry as ChatItem.DaySeparator).label,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
