/*
 * Plays a 180 ms sink animation for a dropped rail network, then adds its id to droppedIds, clears
 * sinkingId and deactivates the network in the view model.
 */
package chat.ramble.android.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import chat.ramble.domain.model.RailNetworkItem
import chat.ramble.viewmodel.RailViewModel

internal suspend fun dropAnimation(sink: Animatable<Float, AnimationVector1D>, dropped: RailNetworkItem, railVm: RailViewModel, droppedIds: MutableState<Set<String>>, sinkingId: MutableState<String?>) {
    // Snapping to 0 restarts the animation from the beginning, even if an earlier drop left the
    // value at 1.
    sink.snapTo(0f)
    sink.animateTo(1f, tween(durationMillis = 180))
    // This runs only after animateTo returns, so cancelling the coroutine mid-animation leaves the
    // network neither marked dropped nor deactivated.
    setDroppedIds(droppedIds, getDroppedIds(droppedIds).plus(dropped.networkId))
    setSinkingId(sinkingId, null)
    railVm.deactivateNetwork(dropped.networkId)
    return Unit
}
