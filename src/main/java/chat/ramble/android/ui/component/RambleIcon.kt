/*
 * The app's own named icons, each drawn from a Material glyph, and the composable that draws one at
 * a given size in the surrounding content colour.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class RambleIcon(val vector: ImageVector, val label: String) {
    StatusDisconnect(Icons.Default.LinkOff, "Disconnect"),
    ActionRetry(Icons.Default.Refresh, "Reconnect"),
    ActionSettings(Icons.Default.Settings, "Settings"),
}

@Composable
fun RambleIcon(
    icon: RambleIcon,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    Icon(icon.vector, contentDescription = icon.label, tint = tint, modifier = modifier.size(size))
}
