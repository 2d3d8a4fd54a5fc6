/*
 * Gives a deck and its panel one shared vertical offset that persists across sessions.
 * rememberPeekDrag keeps one PeekDragState per key; peekDraggable feeds drag deltas into it,
 * records the deck height and saves on drag stop; peekPanelOffset reads the same y.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// A persisted vertical drag offset for a peek deck.
//
// • peekDraggable(state, containerHeight) — grab the overlay; it follows the drag
//   and the position is saved when the drag stops.
// • peekPanelOffset(state, containerHeight) — position the panel itself by the
//   same saved offset.

@Composable
fun rememberPeekDrag(key: String): PeekDragState {
    val context = LocalContext.current.applicationContext
    // Keyed on key, so a different key builds a fresh state that reloads its own saved value.
    return remember(key) { PeekDragState(context, key) }
}

fun Modifier.peekDraggable(state: PeekDragState, containerHeight: Int): Modifier = composed {
    // Each delta is clamped against the latest measured deck height: container 800, deck 200, y
    // 590 and dy +30 give y 600.
    val dragState = rememberDraggableState { dy -> state.dragBy(dy, containerHeight) }
    offset { IntOffset(0, state.offset(containerHeight)) }
        .onSizeChanged { state.deckHeight = it.height }
        .draggable(state = dragState, orientation = Orientation.Vertical, onDragStopped = { state.commit() })
}

// Offsets the panel from the top by the saved drag position, clamped so the
// panel stays inside the container.
fun Modifier.peekPanelOffset(state: PeekDragState, containerHeight: Int): Modifier = composed {
    var panelH by remember { mutableIntStateOf(0) }
    // Clamps by the panel's own measured height, so with container 800 and panel 300, a y of 600
    // places the panel at 500 while state.y stays 600.
    offset { IntOffset(0, state.y.roundToInt().coerceIn(0, (containerHeight - panelH).coerceAtLeast(0))) }
        .onSizeChanged { panelH = it.height }
}
