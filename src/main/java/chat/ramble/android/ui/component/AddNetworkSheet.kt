/*
 * A bottom sheet with the ways to add a network: scan for a radio to connect, define a network of
 * one protocol by hand, or the Meshtastic quick setup. Each row only calls back; the caller closes
 * the sheet.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.label
import chat.ramble.domain.model.NodeProtocol

/**
 * The sheet holds no state and no view model, so it draws the same rows every time it is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddNetworkSheet(
    onScanNetwork: () -> Unit,
    onDefineNetwork: (NodeProtocol) -> Unit,
    onQuickSetup: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismiss fires only for the sheet's own dismiss request, such as a swipe down or a tap
    // outside. The row callbacks never call it.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                "Add network",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // The two fixed actions sit above the divider. The rows below it depend on which
            // protocols exist.
            AddNetworkRow(
                Icons.Default.BluetoothSearching,
                "Connect a node",
                "Scan for a radio nearby and join the network it carries.",
                onScanNetwork,
            )
            AddNetworkRow(
                Icons.Default.Bolt,
                "Quick setup",
                "Start a Meshtastic network with the default public channel.",
                onQuickSetup,
            )
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            Text(
                "Define a network",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // The loop adds one row per NodeProtocol entry, in declaration order, so a newly added
            // protocol gets its own row with no change here. Each lambda captures its own loop
            // value, so every row passes its own protocol to onDefineNetwork.
            for (protocol in NodeProtocol.entries) {
                AddNetworkRow(
                    Icons.Default.Hub,
                    protocol.label,
                    "Set up its channels and settings before a node joins.",
                ) { onDefineNetwork(protocol) }
            }
        }
    }
}

/**
 * The whole ListItem is clickable. The icon has no content description because the headline text
 * already labels the row.
 */
@Composable
private fun AddNetworkRow(icon: ImageVector, title: String, detail: String, onClick: () -> Unit) {
    ListItem(
        leadingContent = { Icon(icon, contentDescription = null) },
        headlineContent = { Text(title) },
        supportingContent = { Text(detail) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
