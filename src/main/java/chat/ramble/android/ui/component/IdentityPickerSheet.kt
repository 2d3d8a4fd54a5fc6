/*
 * Shows a modal bottom sheet for choosing which saved identity a network's node uses, then
 * confirms the choice and applies it through IdentityListViewModel. The sheet picks one of three
 * states: there is no node, the node's identity can't be switched, or the node gets a selectable
 * list. The identity being written lives in the sheet as `applying` and is passed to IdentityList
 * as `pending`. While it is non-null the sheet refuses to hide, the rows and the manage button are
 * disabled, and a progress row shows. IdentityList keeps two more local states, the identity
 * awaiting confirmation and an error message, and each one drives its own AlertDialog. A
 * successful apply, or a tap on the row that is already current, calls onDismiss.
 */
package chat.ramble.android.ui.component

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.meshCoreShortName
import chat.ramble.viewmodel.IdentityListViewModel
import chat.ramble.viewmodel.NetworkHomeViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * Bottom sheet for picking which saved identity the active network's node uses.
 * Anything beyond picking a saved identity goes through [onManageIdentities].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdentityPickerSheet(
    node: Node?,
    identity: NetworkHomeViewModel.ActiveIdentity?,
    onManageIdentities: () -> Unit,
    onDismiss: () -> Unit
) {
    // A null identity counts as switchable, so when a node exists the list appears unless the
    // active identity reports it can't switch. A null node is handled by the first branch below,
    // before `switchable` is looked at.
    val switchable =
        node != null && (identity?.isSwitchable ?: true)
    // Holds the identity being applied while the view model call runs, and null when idle. It is
    // kept here, not in IdentityList, so the sheet itself can block dismissal and the manage
    // button.
    var applying by remember { mutableStateOf<Identity?>(null) }

    // When confirmValueChange returns false, every sheet state change is vetoed. So while
    // `applying` is set, the user can't swipe the sheet away in the middle of a write.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = false,
        confirmValueChange = { applying == null }
    )
    // For the same reason, a scrim tap or a back press is ignored while an apply is in progress.
    ModalBottomSheet(
        onDismissRequest = { if (applying == null) onDismiss() },
        sheetState = sheetState
    ) {
        // weight(1f, fill = false) lets the column shrink to fit the sheet, so verticalScroll
        // takes over when the list is taller than the space available.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
        ) {
            Text("Identity", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))

            if (node == null) {
                Text(
                    "No active node on this network yet.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 12.dp)
                )
            } else if (!switchable) {
                // Explain why the identity can't change instead of offering a list that does nothing.
                Text(
                    "This node isn't connected, so its identity can't be changed right now.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(12.dp))
                // The active identity's label wins. Without one, the node's long name is used, or
                // displayName when the long name is empty; for example longName "" with
                // displayName "Base" shows "Base".
                Text(
                    identity?.label ?: node.longName.ifEmpty { node.displayName },
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(12.dp))
            } else {
                // An empty long name is turned into null so the rename dialog falls back to the
                // words "its old name".
                IdentityList(
                    nodeId = node.id,
                    protocol = node.protocol,
                    nodeLongName = node.longName.ifEmpty { null },
                    activeIdentity = identity,
                    pending = applying,
                    onApplyingChange = { applying = it },
                    onApplied = onDismiss
                )
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()
                // Disabled while an apply is running, so the user can't leave for identity
                // management halfway through a write.
                TextButton(
                    onClick = onManageIdentities,
                    enabled = applying == null,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Manage identities…")
                }
            }
        }
    }
}

@Composable
private fun IdentityList(
    nodeId: String,
    protocol: chat.ramble.domain.model.NodeProtocol,
    activeIdentity: NetworkHomeViewModel.ActiveIdentity?,
    nodeLongName: String?,
    pending: Identity?,
    onApplyingChange: (Identity?) -> Unit,
    onApplied: () -> Unit
) {
    // The view model is resolved from Koin with nodeId and protocol as parameters. Its three flows
    // are collected below.
    val vm: IdentityListViewModel = koinInject {
        parametersOf(nodeId, protocol)
    }
    // Calls onCleared when this list leaves the composition or when the vm instance changes, so
    // the view model's cleanup runs together with the sheet's lifetime.
    DisposableEffect(vm) { onDispose { vm.onCleared() } }

    val identities by vm.identities.collectAsStateWithLifecycle()
    val loadedCurrentId by vm.currentIdentityId.collectAsStateWithLifecycle()
    // Compared with a MeshCore candidate's id to decide whether confirming only renames the node
    // instead of replacing its key.
    val keyIdentityId by vm.keyIdentityId.collectAsStateWithLifecycle()
    // Prefer the active network's identity; fall back to the one stored for the node.
    val currentId = activeIdentity?.identityId ?: loadedCurrentId

    // The identity the user tapped but hasn't confirmed yet. Non-null opens the confirmation
    // dialog.
    var pendingSwitch by remember { mutableStateOf<Identity?>(null) }
    // The message from a failed apply. Non-null shows the error dialog until OK is pressed or the
    // dialog is dismissed.
    var error by remember { mutableStateOf<String?>(null) }

    Text(
        "Messages you send on this network show as this identity.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    Spacer(Modifier.height(8.dp))

    // Only the hint differs by protocol. The row loop below simply draws nothing for an empty
    // list.
    if (identities.isEmpty()) {
        val hint = if (protocol == NodeProtocol.MESHCORE) {
            "No MeshCore identities saved yet. Create one, or save this node's key, from " +
                "Manage identities."
        } else {
            "No identities saved yet. Connecting a Meshtastic node records its identity here " +
                "automatically."
        }
        Text(
            hint,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(vertical = 12.dp)
        )
    }

    identities.forEach { candidate ->
        val isCurrent = candidate.id == currentId
        // Tapping the current identity just closes the sheet because there is nothing to apply;
        // any other row opens confirmation. The row and its radio button share this handler, and
        // both are disabled while `pending` is set.
        val onSelect = {
            if (isCurrent) onApplied() else pendingSwitch = candidate
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = pending == null, onClick = onSelect),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = isCurrent,
                onClick = onSelect,
                enabled = pending == null
            )
            Box(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.secondaryContainer)
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            ) {
                // The trailing ?: "??" covers the whole if-expression. MeshCore falls back when
                // meshCoreShortName returns null; other protocols fall back when shortName is
                // empty, for example "" → null → "??".
                val short = if (protocol == NodeProtocol.MESHCORE) {
                    meshCoreShortName(candidate.name)
                } else {
                    candidate.shortName.ifEmpty { null }
                } ?: "??"
                Text(
                    short,
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.size(10.dp))
            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                // A blank name shows as "(no name)" in italics, and the current row's name is
                // bold.
                Text(
                    candidate.name.ifBlank { "(no name)" },
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                    fontStyle = if (candidate.name.isBlank()) FontStyle.Italic else FontStyle.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // With no public key, a plain note appears in the default font. Otherwise the key
                // goes through truncatedMiddle with 10 and shows in monospace.
                Text(
                    if (candidate.publicKeyDisplay.isEmpty()) "no public key yet"
                    else candidate.publicKeyDisplay.truncatedMiddle(10),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = if (candidate.publicKeyDisplay.isEmpty()) {
                        FontFamily.Default
                    } else {
                        FontFamily.Monospace
                    },
                    maxLines = 1
                )
            }
        }
    }

    // Shows progress for as long as the sheet's `applying` state is set. APRS uses "Switching"
    // wording because, as its dialog says, nothing is written to the device.
    if (pending != null) {
        Row(
            Modifier.padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.size(10.dp))
            Text(
                if (protocol == NodeProtocol.APRS) "Switching to ${pending.name}…"
                else "Writing ${pending.name} to the node…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    error?.let { msg ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("OK") } },
            title = { Text("Couldn't switch identity") },
            text = { Text(msg) }
        )
    }

    // renameOnly is true only for MeshCore when the target is the identity whose key the node
    // already holds. It chooses the rename wording over the replace wording.
    pendingSwitch?.let { target ->
        val renameOnly = protocol == NodeProtocol.MESHCORE && target.id == keyIdentityId
        // The order of steps on confirm matters. Clearing pendingSwitch closes this dialog, and
        // onApplyingChange(target) locks the sheet before applyIdentityToNode starts. The callback
        // always clears `applying` first, so both success and failure unlock the UI before
        // dismissing or showing the error.
        AlertDialog(
            onDismissRequest = { pendingSwitch = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingSwitch = null
                    onApplyingChange(target)
                    vm.applyIdentityToNode(nodeId, target.id) { err ->
                        onApplyingChange(null)
                        // A null error means the apply succeeded and the sheet closes; otherwise
                        // the message opens the error dialog.
                        if (err == null) onApplied() else error = err
                    }
                }) {
                    Text(
                        when {
                            // APRS is checked first. renameOnly can only be true for MeshCore, so
                            // it must come before the general MeshCore "Replace" case or it would
                            // never match.
                            protocol == NodeProtocol.APRS -> "Use"
                            renameOnly -> "Rename"
                            protocol == NodeProtocol.MESHCORE -> "Replace"
                            else -> "Switch"
                        }
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingSwitch = null }) { Text("Cancel") }
            },
            title = {
                Text(
                    when {
                        // The title follows the same order of cases as the button label, so the
                        // button and title always match.
                        protocol == NodeProtocol.APRS -> "Send as ${target.name}?"
                        renameOnly -> "Rename node?"
                        protocol == NodeProtocol.MESHCORE -> "Replace this node's identity?"
                        else -> "Switch identity?"
                    }
                )
            },
            text = {
                Text(
                    when {
                        protocol == NodeProtocol.APRS ->
                            "This network will send as ${target.name}. " +
                                "Nothing is written to the TNC."
                        // When nodeLongName is null, the text reads "its old name" in place of the
                        // node's current name.
                        renameOnly -> "The node already has this identity's key but still " +
                            "advertises as ${nodeLongName ?: "its old name"}. It will " +
                            "advertise as \"${target.name}\". Contacts keep working."
                        protocol == NodeProtocol.MESHCORE ->
                            "The node's private key will be replaced with this identity's. Other " +
                                "nodes will see it as a new contact and have to discover it again, " +
                                "and the node's stored contacts will have their encryption re-derived."
                        else ->
                            "This reprograms the node's security key and owner name, then " +
                                "reboots the device. Messages sent as the previous identity " +
                                "stay associated with it."
                    }
                )
            }
        )
    }
}
