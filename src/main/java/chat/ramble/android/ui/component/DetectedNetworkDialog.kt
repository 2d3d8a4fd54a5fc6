/*
 * Shows an overheard plaintext network in an AlertDialog, using only the fields of the given
 * DetectedNetworkItem. The dialog keeps no state except its scroll position. Every button only
 * calls back to the caller, so the caller must close the dialog or pass in a new item. The Add,
 * Ignore and Stop ignoring buttons never call onDismiss. Labels follow item flags, so they change
 * only when the caller passes an updated item.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.DetectedNetworkItem
import chat.ramble.util.relativeTime

/**
 * Detail for one overheard network beacon ([DetectedNetworkItem]).
 * [item] = null is the help mode (just the definition). Otherwise a detail sheet
 * with an "Ignore this network" control, or "Stop ignoring" for one already
 * ignored. When [DetectedNetworkItem.canAdd] is set, the confirm button calls
 * [onAdd] and a separate button dismisses; otherwise the confirm button dismisses.
 */
@Composable
fun DetectedNetworkDialog(
    item: DetectedNetworkItem?,
    onAdd: () -> Unit,
    onIgnore: () -> Unit,
    onUnignore: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A null item draws the help dialog and returns early. Past this branch, item is smart-cast to
    // non-null, so the detail code reads its fields directly.
    if (item == null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
            title = { Text("Plaintext networks") },
            text = {
                Text(
                    "Some groups aren’t encrypted — anyone who hears one can read it. " +
                        "When someone near you sends one, it shows up here. To respect " +
                        "end-to-end encryption, you can add it to chat (someone else can " +
                        "read it over the air). The Plaintext Networks section in " +
                        "Settings shows any you choose to keep; you can switch one off " +
                        "like any network without deleting it.",
                )
            },
        )
        // Without this return, a null item would also fall through to the detail dialog below.
        return
    }
    // Detail mode — adding is offered only when canAdd; otherwise the confirm button just closes the sheet.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (item.canAdd) {
                // Add calls only onAdd and does not close the sheet, so the caller decides whether
                // to dismiss it afterwards.
                TextButton(onClick = onAdd) { Text("Add") }
            } else {
                TextButton(onClick = onDismiss) { Text("Dismiss") }
            }
        },
        dismissButton = if (item.canAdd) {
            { TextButton(onClick = onDismiss) { Text("Cancel") } }
        } else {
            // With a null dismissButton, AlertDialog draws no second button, so a non-addable item
            // has just the one Dismiss action.
            null
        },
        title = { Text(item.title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // An empty message shows a muted placeholder instead of an empty pair of quotes.
                if (item.message.isNotEmpty()) {
                    Text("“${item.message}”", style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text(
                        "No message in this beacon — some nodes send it as a normal " +
                            "message instead.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Rows appear in the order of item.details. An empty list adds no rows, but both
                // spacers still render.
                item.details.forEach { TracerouteDetailRow(it.label, it.value) }
                Spacer(Modifier.height(8.dp))
                TracerouteDetailRow("Advertised by", item.senderLabel)
                // With heardCount 3 this shows "3× · last " plus the last-heard label. With a
                // count of 1 or less, only the last-heard label is shown.
                TracerouteDetailRow(
                    "Heard",
                    if (item.heardCount > 1) {
                        "${item.heardCount}× · last ${timestampLabel(item.lastHeardMs)}"
                    } else {
                        timestampLabel(item.lastHeardMs)
                    },
                )
                // This note appears only when matchedNetworkLabel is non-null, and it adds its own
                // spacer first.
                item.matchedNetworkLabel?.let { existing ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "These radio settings match a network you already have: " +
                            "$existing. This beacon is offering a channel on it.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Toggles the ignored state of this network.
                TextButton(
                    onClick = if (item.isIgnored) onUnignore else onIgnore,
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                ) {
                    // The handler and the label both come from item.isIgnored. After onIgnore they
                    // stay the same until the caller passes an item with the flag flipped.
                    Text(
                        if (item.isIgnored) "Stop ignoring" else "Ignore this network",
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        },
    )
}

/** When a beacon was last heard, relative to now ("5 min ago"). */
private fun timestampLabel(timestampMs: Long): String = relativeTime(timestampMs)
