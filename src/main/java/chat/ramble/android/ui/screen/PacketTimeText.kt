/*
 * Shows how long ago a packet was seen, from its timestamp and a current time supplied by the
 * caller. No clock is read here, so the text changes only when a new nowMs is passed in.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import chat.ramble.domain.model.PacketSummary
import chat.ramble.util.relativeTime

internal class PacketTimeText(
    private val packet: PacketSummary,
    private val nowMs: Long,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            relativeTime(packet.timestampMs, nowMs),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
        )
    }
}
