/*
 * Draws an 18 dp icon chosen from the packet's type name through packetTypeIcon, tinted at 0.6
 * alpha.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.PacketSummary

internal class PacketTypeIconItem(
    private val packet: PacketSummary,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With a null content description, accessibility services skip the icon, so screen readers
        // rely on nearby text for the packet type.
        Icon(
            imageVector        = packetTypeIcon(packet.typeName),
            contentDescription = null,
            tint               = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            modifier           = Modifier.size(18.dp),
        )
    }
}
