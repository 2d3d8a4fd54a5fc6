/*
 * Shows a bottom sheet where the user edits a node's status text. The view model supplies a draft
 * for the given nodeId with the stored status, a byte limit, a supported flag and an isAprs flag,
 * and edits are written back through saveStatusMessage. The edit stays in local state until Save
 * or Clear, and each of those saves and then dismisses. Dismissing the sheet any other way
 * discards the edit.
 */
package chat.ramble.android.ui.component

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.util.NodeNameLimits
import chat.ramble.viewmodel.NetworkHomeViewModel

/**
 * Sheet for editing this node's status message (Meshtastic 2.8's node-status module).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NodeStatusSheet(
    vm: NetworkHomeViewModel,
    nodeId: String?,
    onDismiss: () -> Unit
) {
    // Keyed on nodeId, so the draft is loaded once per node rather than on every recomposition,
    // and a change saved elsewhere while the sheet is open is not picked up.
    val draft = remember(nodeId) { vm.loadStatusMessage(nodeId) }
    // Also keyed on nodeId, so opening the sheet for another node resets the field to that node's
    // stored status.
    var text by remember(nodeId) { mutableStateOf(draft.status) }
    // Counts UTF-8 bytes rather than characters, because the limit is in bytes; for example
    // "héllo" is 5 characters but 6 bytes, since é takes two.
    val bytes = NodeNameLimits.utf8ByteLength(text)
    val limit = draft.maxBytes

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Node Status", style = MaterialTheme.typography.titleMedium)

            // An unsupported node gets only an explanation, with no field or buttons, so nothing
            // can be saved for it.
            if (!draft.supported) {
                Text(
                    "This node does not support status messages.",
                    modifier = Modifier.padding(top = 10.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "The node status module arrived in Meshtastic firmware 2.8. " +
                        "Update the node's firmware to set a status.",
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // The isAprs flag chooses the wording that describes where the status goes.
                Text(
                    if (draft.isAprs) {
                        "Sent as your station's status, and as the comment on its position beacons."
                    } else {
                        "Broadcast to everyone on the mesh, under your node's name."
                    },
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // The field always shows the truncated result rather than the raw input, so input
                // past the limit is cut instead of displayed.
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        // Truncate to the byte limit as it's typed; an emoji can
                        // cost up to four bytes.
                        text = NodeNameLimits.truncateToUtf8Bytes(it, limit)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp),
                    placeholder = { Text("No status set") },
                    maxLines = 4,
                    minLines = 2
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // In APRS mode this warns that saving only stores the text and transmits
                    // nothing.
                    Text(
                        if (draft.isAprs) {
                            "Saving sends nothing. Use Send Status on the composer, or a beacon."
                        } else {
                            "Your node rebroadcasts this every 12 hours."
                        },
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The counter switches to the stronger onSurface colour once bytes reach the
                    // limit; with a limit of 40, a count of 39 stays muted and a count of 40 is
                    // highlighted.
                    Text(
                        "$bytes/$limit bytes",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (bytes >= limit) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Clear saves an empty string without reading the field. It is enabled only
                    // when a status was stored when the sheet opened, so it cannot be used just to
                    // wipe an unsaved edit.
                    OutlinedButton(
                        onClick = {
                            vm.saveStatusMessage(nodeId, "")
                            onDismiss()
                        },
                        enabled = draft.status.isNotEmpty()
                    ) {
                        Text("Clear")
                    }
                    // Takes up the spare width, so Clear stays at the left and Save sits at the
                    // right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    // Save is enabled only when the text differs from the status loaded at open.
                    // Saving an emptied field over a stored status therefore works the same way as
                    // Clear.
                    Button(
                        onClick = {
                            vm.saveStatusMessage(nodeId, text)
                            onDismiss()
                        },
                        enabled = text != draft.status
                    ) {
                        Text("Save")
                    }
                }
            }
        }
    }
}
