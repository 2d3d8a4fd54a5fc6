/*
 * Holds a drag offset y in Compose state, read from private preferences under key and clamped to
 * the container height minus the measured deck height.
 */
package chat.ramble.android.ui.component

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt

class PeekDragState(private val context: Context, private val key: String) {
    private val prefs get() = context.getSharedPreferences("peek_drag", Context.MODE_PRIVATE)

    /**
     * Starts at the saved value, or 0 when nothing is saved under key.
     */
    var y by mutableFloatStateOf(prefs.getFloat(key, 0f))
        private set
    internal var deckHeight by mutableIntStateOf(0)

    // Offset from the top; clamped so the deck stays inside the container.
    internal fun offset(containerHeight: Int): Int =
        y.roundToInt().coerceIn(0, (containerHeight - deckHeight).coerceAtLeast(0))

    internal fun dragBy(delta: Float, containerHeight: Int) {
        y = (y + delta).coerceIn(0f, (containerHeight - deckHeight).coerceAtLeast(0).toFloat())
    }

    internal fun commit() {
        // Only commit writes y back; drags between commits change state alone.
        prefs.edit().putFloat(key, y).apply()
    }
}
