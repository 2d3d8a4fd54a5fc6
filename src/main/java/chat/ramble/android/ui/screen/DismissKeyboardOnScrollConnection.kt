/*
 * Watches nested scroll events to drop keyboard focus once per gesture, using a flag that the
 * pre-scroll callback sets and the post-fling callback clears, so the two must alternate for a
 * later gesture to dismiss again.
 */
package chat.ramble.android.ui.screen

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Clears compose focus (hiding the keyboard) as soon as the user starts
 * scrolling the message list. The connection fires on the FIRST vertical
 * scroll delta of a user gesture and resets when the fling ends, so each
 * new gesture can dismiss again.
 *
 * Returns `Offset.Zero` / `Velocity.Zero`: nothing is consumed, the list
 * keeps moving normally; the connection only observes the gesture.
 */
internal class DismissKeyboardOnScrollConnection(
  private val focusManager: FocusManager,
) : NestedScrollConnection {
  private var cleared = false

  override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
    // Fling, programmatic scrolls and purely horizontal deltas leave focus and the flag untouched;
    // only a user vertical drag arms it.
    if (!cleared && source == NestedScrollSource.UserInput && available.y != 0f) {
      cleared = true
      focusManager.clearFocus()
    }
    return Offset.Zero
  }

  override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
    cleared = false
    return Velocity.Zero
  }
}
