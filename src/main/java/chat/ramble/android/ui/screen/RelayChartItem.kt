/*
 * Renders one lazy-list item that draws the relay count chart with a caption under it, both padded
 * the same. The chart data arrives as a State and is read only inside invoke, so a change to the
 * list recomposes this item instead of the code that built it.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.relay.RelayCountBubble

// ── Relay distance chart ─────────────────────────────────────

internal class RelayChartItem(
    private val relayCounts: State<List<RelayCountBubble>>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The LazyItemScope receiver arrives here as the scope parameter and is not used.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        RelayCountChart(
            relayCounts = relayCounts.value,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
        Text(
            "Times seen in paths over 30 days, by hops from you. 0 is the last relay before you.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
    }
}
