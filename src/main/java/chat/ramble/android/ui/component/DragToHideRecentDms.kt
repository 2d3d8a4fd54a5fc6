/*
 * Adds up the vertical drag distance of each gesture and, if a gesture ends more than 30 dp
 * downward, passes true to setRecentDmsHidden with railPrefs.
 */
package chat.ramble.android.ui.component

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal suspend fun PointerInputScope.dragToHideRecentDms(railPrefs: SharedPreferences, recentDmsHidden: MutableState<Boolean>) {
    var total = 0.0f
    // total resets at each drag start and upward movement subtracts from it, so a gesture that
    // returns to its start changes nothing.
    detectVerticalDragGestures(onDragStart = { total = 0.0f }, onDragEnd = { if (total > 30.dp.toPx()) setRecentDmsHidden(railPrefs, recentDmsHidden, true) }, onVerticalDrag = { _, dragAmount -> total += dragAmount })
    return Unit
}
