/*
 * Shows the dialogs for joining a radio node to a network and for saving a node's identity, each
 * driven by a view model fetched from Koin. NetworkBindingDialogs collects
 * NetworkBindingViewModel's state and draws one AlertDialog for each state. Those dialogs cover
 * choosing among matching networks, confirming a move or a takeover, a progress view while
 * settings are applied, and an error; Idle and Bound draw nothing. Every button only calls back
 * into the view model, and the next state it emits recomposes into the next dialog or none.
 * IdentitySaveDialog works the same way from a nullable prompt, and IdentityConflictDialog from a
 * nullable key conflict.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.connection.NetworkBindingState
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.IdentitySaveViewModel
import chat.ramble.viewmodel.NetworkBindingViewModel
import org.koin.compose.koinInject

/**
 * One dialog is on screen at most, chosen wholly by the current binding state, so the flow's steps
 * are ordered by the view model and not here.
 */
@Composable
fun NetworkBindingDialogs() {
    // koinInject hands back the instance Koin supplies for this type, so these callbacks act on
    // the state object that other screens also observe.
    val vm: NetworkBindingViewModel = koinInject()
    // Collection pauses while the lifecycle is below STARTED, and each new state triggers
    // recomposition into a different branch below.
    val state by vm.state.collectAsStateWithLifecycle()

    // Capturing the delegated value in s lets each branch smart-cast it to its subtype and read
    // that subtype's prompt or phase.
    when (val s = state) {
        NetworkBindingState.Idle,
        is NetworkBindingState.Bound -> Unit

        is NetworkBindingState.Choosing -> {
            AlertDialog(
                onDismissRequest = { vm.cancel() },
                confirmButton = {
                    TextButton(onClick = { vm.createSeparateNetwork() }) { Text("Add as new") }
                },
                dismissButton = {
                    TextButton(onClick = { vm.cancel() }) { Text("Cancel") }
                },
                title = { Text("Same settings as ${s.prompt.joinedLabel}") },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // This picks the wording. With one match the text reads "the same radio
                        // settings as" joinedLabel; with three it reads "the same radio settings
                        // as 3 networks you already have."
                        val one = s.prompt.matches.size == 1
                        Text(
                            "${s.prompt.nodeLabel} is set to ${s.prompt.radioSummary}, the ${
                                if (one) "same radio settings as ${s.prompt.joinedLabel}."
                                else "same radio settings as ${s.prompt.matches.size} networks you already have."
                            }",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            "Networks on the same settings only hear each other in the same area — " +
                            "join it if this radio is on that mesh, or keep it separate if it's somewhere else.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Each match gets its own full-width button that passes that network's id
                        // to chooseNetwork, while the confirm button "Add as new" calls
                        // createSeparateNetwork instead.
                        s.prompt.matches.forEach { option ->
                            TextButton(
                                onClick = { vm.chooseNetwork(option.networkId) },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                // An empty community drops the separator, giving "Join X" rather
                                // than "Join X · C".
                                Text(
                                    if (option.community.isEmpty()) {
                                        "Join ${option.label}"
                                    } else {
                                        "Join ${option.label} · ${option.community}"
                                    },
                                )
                            }
                        }
                        Text(
                            "Nothing is written to the radio either way.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        )
                    }
                },
            )
        }

        is NetworkBindingState.Confirming -> {
            // needsTakeoverAck picks between two dialogs. The takeover one confirms through
            // acknowledgeTakeoverAndConfirm, and the move one confirms through confirm; both
            // cancel through cancel.
            if (s.prompt.needsTakeoverAck) {
                AlertDialog(
                    onDismissRequest = { vm.cancel() },
                    confirmButton = {
                        TextButton(
                            onClick = { vm.acknowledgeTakeoverAndConfirm() },
                        ) { Text("Take over this node") }
                    },
                    dismissButton = {
                        TextButton(onClick = { vm.cancel() }) { Text("Cancel") }
                    },
                    title = { Text("Take over with Ramble?") },
                    text = {
                        Text(
                            "Ramble will set this device’s radio to ${s.prompt.networkLabel}’s " +
                            "explicit frequency, bandwidth, and spread factor, " +
                            "including the public channel name if defined.",
                        )
                    },
                )
            } else {
                // The move dialog spells out the old network, the exact settings that change, and
                // a reboot note, so the user sees the effect before applying.
                AlertDialog(
                    onDismissRequest = { vm.cancel() },
                    confirmButton = {
                        TextButton(
                            onClick = { vm.confirm() },
                        ) { Text("Apply & reboot") }
                    },
                    dismissButton = {
                        TextButton(onClick = { vm.cancel() }) { Text("Cancel") }
                    },
                    title = { Text("Move ${s.prompt.nodeLabel} to ${s.prompt.networkLabel}?") },
                    text = {
                        Column(
                            modifier = Modifier.verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // A null current network label leaves this line out entirely, so a
                            // node with no known network starts straight at the list of changes.
                            s.prompt.currentNetworkLabel?.let { cur ->
                                Text(
                                    "It's on $cur right now.",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            Text(
                                "These radio settings will change:",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Each change string is shown as a monospace bullet exactly as the
                            // prompt supplies it, with no formatting applied here.
                            s.prompt.changes.forEach { change ->
                                Text(
                                    "• $change",
                                    fontFamily = FontFamily.Monospace,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The reboot warning only appears for MESHTASTIC nodes; other
                            // protocols show the changes without it.
                            if (s.prompt.protocol == NodeProtocol.MESHTASTIC) {
                                Text(
                                    "The node will reboot.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                )
                            }
                        }
                    },
                )
            }
        }

        is NetworkBindingState.Applying -> {
            // Both the dismiss handler and the confirm slot are empty, so the user cannot close
            // this dialog. It goes away only when the view model leaves Applying.
            AlertDialog(
                onDismissRequest = { /* ignored while applying */ },
                confirmButton = { /* no actions while applying */ },
                title = { Text(applyTitleFor(s.phase)) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text(applyBodyFor(s.phase))
                        // The elapsed line stays hidden while the count is zero, so it first
                        // appears as "Elapsed 1s".
                        if (s.elapsedSeconds > 0) {
                            Text(
                                "Elapsed ${s.elapsedSeconds}s",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                },
            )
        }

        is NetworkBindingState.Failed -> {
            // Tapping OK and dismissing from outside both call dismissError, so either way the
            // view model clears the failure.
            AlertDialog(
                onDismissRequest = { vm.dismissError() },
                confirmButton = { TextButton(onClick = { vm.dismissError() }) { Text("OK") } },
                title = { Text("Couldn't join network") },
                text = { Text(s.message) },
            )
        }
    }
}

/**
 * The when covers every phase with no else branch, so adding a phase means adding a branch here
 * and in applyBodyFor.
 */
fun applyTitleFor(phase: NodeManager.ApplyNetworkPhase): String = when (phase) {
    NodeManager.ApplyNetworkPhase.PROTOCOL_WRITE -> "Sending radio config"
    NodeManager.ApplyNetworkPhase.RECONNECTING -> "Waiting for node"
    NodeManager.ApplyNetworkPhase.DONE -> "Done"
}

fun applyBodyFor(phase: NodeManager.ApplyNetworkPhase): String = when (phase) {
    NodeManager.ApplyNetworkPhase.PROTOCOL_WRITE -> "Writing radio params to the node…"
    NodeManager.ApplyNetworkPhase.RECONNECTING ->
        "Settings sent. Waiting for the node to reboot and reconnect…"
    // DONE gives an empty body, so that dialog shows only its title and the progress bar.
    NodeManager.ApplyNetworkPhase.DONE -> ""
}

/**
 * Visibility is driven entirely by the emitted prompt — null means no dialog.
 */
@Composable
fun IdentitySaveDialog() {
    // This view model instance comes from Koin in the same way as the network-binding one.
    val vm: IdentitySaveViewModel = koinInject()
    val prompt by vm.prompt.collectAsStateWithLifecycle()
    // The dismiss handler is empty, so tapping outside does nothing and the dialog stays until
    // save or decline is pressed. Both receive this same prompt, and the name falls back to "This
    // node" when it is empty.
    prompt?.let { p ->
        AlertDialog(
            onDismissRequest = { /* require an explicit choice */ },
            confirmButton = {
                TextButton(onClick = { vm.save(p) }) { Text("Save to library") }
            },
            dismissButton = {
                TextButton(onClick = { vm.decline(p) }) { Text("Not now") }
            },
            title = { Text("Save this node's identity?") },
            text = {
                val name = p.candidate.name.ifEmpty { "This node" }
                Text(
                    "$name has an identity that isn't in your library. " +
                        "Save it so you can put it back on this or another node later?"
                )
            },
        )
    }
}

/**
 * Asks what to do when a node runs a stored identity's key under other names: keep the stored
 * identity and write it back to the node, or update the stored identity to the node's names.
 */
@Composable
fun IdentityConflictDialog() {
    val vm: IdentitySaveViewModel = koinInject()
    val conflict by vm.conflict.collectAsStateWithLifecycle()
    conflict?.let { c ->
        AlertDialog(
            onDismissRequest = { /* require an explicit choice */ },
            confirmButton = {
                TextButton(onClick = { vm.keepStored(c) }) { Text("Keep saved") }
            },
            dismissButton = {
                TextButton(onClick = { vm.overwrite(c) }) { Text("Update saved") }
            },
            title = { Text("This node's identity changed") },
            text = {
                Text(
                    "The node runs the key of \"${c.existing.name}\" from your library, but calls itself " +
                        "\"${c.candidate.name}\" (${c.candidate.shortName}). Keep the saved identity and " +
                        "put it back on the node, or update the saved one to the node's names?"
                )
            },
        )
    }
}
