/*
 * Draws a drag-indicator icon that lets a row be reordered by long-press then vertical drag. The
 * drag lives in shared mutable states passed in: start index, current target index, summed
 * vertical offset, and a pending order. While dragging, the offset is turned into whole row steps
 * using pitchPx and kept within the row's category. On release the ids from settledNow are
 * reordered, stored in pendingOrder and handed to onSetOrder. Ending or cancelling always clears
 * the drag state.
 */
package chat.ramble.android.ui.screen.channels

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import chat.ramble.viewmodel.ChannelEditorViewModel
import kotlin.math.roundToInt

internal class RowDragHandle(
    private val row: ChannelEditorViewModel.Row,
    private val settledNow: State<List<ChannelEditorViewModel.Row>>,
    private val haptics: HapticFeedback,
    private val onSetOrder: (List<String>) -> Unit,
    private val pitchPx: Float,
    private val dragFrom: MutableState<Int?>,
    private val dragTo: MutableState<Int?>,
    private val dragOffsetY: MutableFloatState,
    private val pendingOrder: MutableState<List<String>?>,
) {
    @Composable
    operator fun invoke() {
        val rowId = row.rowId
        Icon(
            imageVector = Icons.Default.DragIndicator,
            contentDescription = "Reorder",
            modifier = Modifier.pointerInput(rowId) {
                detectDragGesturesAfterLongPress(
                    onDragStart = {
                        val from = settledNow.value.indexOfFirst { it.rowId == row.rowId }
                        if (from >= 0) {
                            // Target starts equal to start, so releasing before moving a whole
                            // step leaves from == to and changes nothing. If the row is missing
                            // from settledNow, nothing is set and onDrag returns early.
                            dragFrom.value = from
                            dragTo.value = from
                            dragOffsetY.floatValue = 0f
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        }
                    },
                    onDragEnd = {
                        val from = dragFrom.value
                        val to = dragTo.value
                        if (from != null && to != null && from != to) {
                            val ids = settledNow.value.map { it.rowId }.toMutableList()
                            // Removing first shifts later indices, so inserting at to leaves the
                            // row at final index to: with [a,b,c,d], from 0 to 2 gives [b,c,d] and
                            // then [b,c,a,d].
                            ids.add(to, ids.removeAt(from))
                            // pendingOrder gets the same list that is passed to onSetOrder.
                            pendingOrder.value = ids
                            onSetOrder(ids)
                        }
                        dragFrom.value = null
                        dragTo.value = null
                        dragOffsetY.floatValue = 0f
                    },
                    onDragCancel = {
                        dragFrom.value = null
                        dragTo.value = null
                        dragOffsetY.floatValue = 0f
                    },
                    onDrag = { change, amt ->
                        change.consume()
                        val from = dragFrom.value ?: return@detectDragGesturesAfterLongPress
                        dragOffsetY.floatValue = dragOffsetY.floatValue + amt.y
                        val category = row.category
                        // A row can only be moved among rows of its own category.
                        val sameCategoryIndices = settledNow.value.indices.filter { i ->
                            settledNow.value[i].category == category
                        }
                        val steps = (dragOffsetY.floatValue / pitchPx).roundToInt()
                        val candidate = from + steps
                        val clamped = candidate.coerceIn(sameCategoryIndices.first(), sameCategoryIndices.last())
                        if (dragTo.value != clamped) {
                            // The target is the summed offset divided by pitchPx and rounded,
                            // added to from: offset 230 with pitch 100 gives 2 steps, so from 1
                            // aims at 3. This is then clamped between the first and last index of
                            // the row's category. Haptic feedback fires only when the target
                            // changes.
                            dragTo.value = clamped
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    },
                )
            },
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
