/*
 * The small pieces of the node channels card: the chips naming the cached channels beside the
 * primary, and the label, leading kind icon and trailing check of a primary-picker item.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Node
import chat.ramble.viewmodel.NodeSettingsViewModel

/** One chip per non-primary slot: its kind icon and list name, in slot order. */
@Composable
internal fun ChannelChips(slots: List<NodeSettingsViewModel.ChannelSlot>, node: Node) {
    slots.forEach { slot ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            KindIcon(node, slot.channel, Modifier.size(12.dp))
            Spacer(Modifier.width(4.dp))
            Text(
                listName(slot.channel),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
internal fun ChoiceLabel(choice: NodeSettingsViewModel.NetworkChannelChoice) = Text(listName(choice.channel))

@Composable
internal fun ChoiceLeading(node: Node, choice: NodeSettingsViewModel.NetworkChannelChoice) =
    KindIcon(node, choice.channel, Modifier.size(16.dp))

/** The staged primary is marked with a check; the other items have no trailing icon. */
@Composable
internal fun ChoiceTrailing(choice: NodeSettingsViewModel.NetworkChannelChoice, primaryId: String?) {
    if (choice.channel.id == primaryId) Icon(Icons.Default.Check, contentDescription = "Selected")
}
