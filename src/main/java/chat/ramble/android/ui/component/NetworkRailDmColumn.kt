/*
 * Draws the recent-DM part of the network rail as a centred column: a short divider, then one
 * RailDmCircle per recent DM, whose callback passes that contact's id to onOpenDm. A downward drag
 * anywhere over the column runs dragToHideRecentDms. The AnimatedVisibilityScope passed to invoke
 * is not used.
 */
package chat.ramble.android.ui.component

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.RailDmItem

internal class NetworkRailDmColumn( private val railPrefs: SharedPreferences,  private val recentDmsHidden: MutableState<Boolean>,  private val recentDms: State<List<RailDmItem>>,  private val onOpenDm: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Using Unit as the pointerInput key means recomposition does not restart the drag
        // detector.
        Column(
            modifier = Modifier.pointerInput(Unit) { dragToHideRecentDms(railPrefs, recentDmsHidden) },
            verticalArrangement = Arrangement.spacedBy(RAIL_ITEM_GAP),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            HorizontalDivider(Modifier.width(28.dp))
            // Reading recentDms.value here recomposes the column whenever the list changes. An
            // empty list leaves only the divider.
            for (item in recentDms.value) {
                RailDmCircle(item, { onOpenDm(item.contact.id) })
            }
        }
    }
    
}
