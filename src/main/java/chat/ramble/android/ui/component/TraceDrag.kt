/*
 * Immutable drag state for one point on a trace leg, where both the offset and the snapped id may
 * be null.
 */
package chat.ramble.android.ui.component

import androidx.compose.ui.geometry.Offset
import chat.ramble.domain.relay.TraceLeg

internal data class TraceDrag(
    val leg: TraceLeg,
    val index: Int,
    val isNew: Boolean,
    val point: Offset?,
    val snappedId: String?,
)
