/*
 * Renders one packet-summary row of a lazy list, found by index, and fills all four list-item
 * slots from the same packet. A click passes that packet's id to the message detail when the packet
 * is a message, else to the activity detail.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import chat.ramble.domain.model.PacketSummary

@Composable
internal fun LazyItemScope.PacketSummaryItem(
    items: List<PacketSummary>,
    index: Int,
    onNavigateToMessageDetail: (packetId: String) -> Unit,
    onNavigateToActivity: (packetId: String) -> Unit,
    nowMs: Long,
) {
    val packet = items[index]
    val isMessage = packet.isMessage
    // Keyed on the callbacks and the packet, so a different packet at this index gets a fresh lambda.
    // It then navigates to the new id, not a stale one.
    val onClick = remember(onNavigateToMessageDetail, onNavigateToActivity, packet) {
        { if (isMessage) onNavigateToMessageDetail(packet.id) else onNavigateToActivity(packet.id) }
    }
    ListItem(
        headlineContent = {
            PacketSummaryHeadline(packet = packet)
        },
        supportingContent = {
            PacketSummarySupporting(packet = packet)
        },
        leadingContent = {
            PacketSummaryLeading(packet = packet)
        },
        trailingContent = {
            PacketSummaryTrailing(
                packet = packet,
                nowMs = nowMs,
            )
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
