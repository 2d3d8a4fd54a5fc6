/*
 * The two dialogs a contact action raises when its route is not settled. ContactRoutePickerDialog
 * lists the networks and nodes through which the contact can be reached and confirms one of them;
 * ConnectPromptDialog offers to connect the one node that can reach it. Each shows nothing while
 * its prompt is null and only calls back; the caller clears the prompt.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import chat.ramble.viewmodel.ConnectPrompt
import chat.ramble.viewmodel.ContactRoutePrompt
import chat.ramble.viewmodel.ContactRoutePurpose

private fun ContactRoutePurpose.verb(): String = when (this) {
    ContactRoutePurpose.DM -> "message"
    ContactRoutePurpose.TRACEROUTE -> "trace"
    ContactRoutePurpose.PING -> "ping"
}

@Composable
fun ContactRoutePickerDialog(
    prompt: ContactRoutePrompt?,
    onConfirm: (ContactRoutePrompt, String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    if (prompt == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Choose a route") },
        text = {
            Column {
                Text(
                    "This contact can be reached on more than one network. Which one should ${prompt.purpose.verb()} it?",
                    style = MaterialTheme.typography.bodyMedium,
                )
                for (candidate in prompt.candidates) {
                    ListItem(
                        headlineContent = { Text(candidate.networkName) },
                        supportingContent = {
                            Text(if (candidate.isConnected) candidate.nodeLabel else "${candidate.nodeLabel} (not connected)")
                        },
                        modifier = Modifier.clickable { onConfirm(prompt, candidate.networkId, candidate.nodeId) },
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
fun ConnectPromptDialog(
    prompt: ConnectPrompt?,
    onAccept: (ConnectPrompt) -> Unit,
    onDismiss: () -> Unit,
) {
    if (prompt == null) return
    val candidate = prompt.candidate
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Connect ${candidate.nodeLabel}?") },
        text = {
            Text(
                "To ${prompt.purpose.verb()} this contact, ${candidate.nodeLabel} on ${candidate.networkName} " +
                    "needs to be connected.",
            )
        },
        confirmButton = { TextButton(onClick = { onAccept(prompt) }) { Text("Connect") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
