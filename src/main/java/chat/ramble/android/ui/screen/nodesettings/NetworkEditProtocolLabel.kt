/*
 * Shows the label that getLabel returns for a protocol as plain body text in the theme's
 * onSurfaceVariant colour, and takes no input.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.label

@Composable
internal fun NetworkEditProtocolLabel(protocol: NodeProtocol) = Text(
    text = protocol.label,
    style = MaterialTheme.typography.bodyMedium,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)
