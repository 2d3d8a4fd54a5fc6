/*
 * Reads pointer events over the map forever without consuming them; only coroutine cancellation
 * ends it.
 */
package chat.ramble.android.ui.component

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Keeps awaiting pointer events over the map area without consuming them.
 */
private suspend fun AwaitPointerEventScope.pinnedCardsRowMapTouchShield() {
    while (true) {
        awaitPointerEvent()
    }
}
