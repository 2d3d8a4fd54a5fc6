/*
 * Stacks a packet's optional body text above its optional compact path label in a column. Each
 * line is drawn only when its value is non-null, so a packet with neither yields an empty column.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import chat.ramble.domain.model.PacketSummary
import chat.ramble.domain.model.compactPathLabel

private class PacketDetailColumn(
    private val packet: PacketSummary,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            // The body is capped at two lines and drawn at 0.6 alpha, slightly stronger than the
            // path label's 0.5.
            packet.body?.let { body ->
                Text(
                    text     = body,
                    style    = MaterialTheme.typography.bodySmall,
                    color    = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    maxLines = 2,
                )
            }
            // The path row is skipped whenever compactPathLabel returns null for these node ids.
            compactPathLabel(packet.pathNodeIds)?.let { pathLabel ->
                Text(
                    text       = pathLabel,
                    style      = MaterialTheme.typography.labelSmall,
                    color      = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
