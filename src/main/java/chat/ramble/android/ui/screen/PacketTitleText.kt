/*
 * Shows a packet's title on a single line, cut with an ellipsis when it is too long.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import chat.ramble.domain.model.PacketSummary

private class PacketTitleText(
    private val packet: PacketSummary,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With a detail, the type name and detail are joined by a middle dot, so T and D give "T ·
        // D". A null detail shows only the type name.
        Text(
            text                = packet.detail?.let { "${packet.typeName} · $it" } ?: packet.typeName,
            style               = MaterialTheme.typography.bodySmall,
            maxLines            = 1,
            overflow            = TextOverflow.Ellipsis,
        )
    }
}
