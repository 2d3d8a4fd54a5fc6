/*
 * Renders one lazy-list item holding the packet history chart. Day counts come from a State that
 * is read when this item composes. The chart's start time is read from the view model on each
 * composition.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.PacketDayCount
import chat.ramble.viewmodel.ContactDetailViewModel

internal class PacketHistoryItem(
    private val vm: ContactDetailViewModel,
    private val packetHistory: State<List<PacketDayCount>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PacketHistoryChart(
            entries = packetHistory.value,
            startMs = vm.packetHistoryStartMs,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
    }
}
