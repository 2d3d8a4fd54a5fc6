/*
 * Edits the channels of one network: the list in the stored order, each row with its kind, key,
 * on-node switch and delete, a drag handle to reorder rows within their kind, and an add dialog
 * that validates the name and key through ChannelEditorViewModel. Edit turns each row's name and
 * key into fields with the category they would give, and Save commits the changed rows at once; a
 * pasted channel link adds its channels as draft rows to be saved the same way. The capacity line
 * says how many of the connected node's slots are used. Every change is written by the view model;
 * the screen keeps only the drag state, the edited texts and which dialog is open.
 */
package chat.ramble.android.ui.screen.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.protocol.SharedChannel
import chat.ramble.viewmodel.ChannelEditorViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import kotlin.math.roundToInt

/** Every row is laid out at this height, which is also the drag step. */
private val ROW_HEIGHT = 72.dp

/**
 * Reads all channel state from a ChannelEditorViewModel made for networkId and sends every user
 * action straight back to it. Locally it holds only the open dialog, edit mode with its per-row
 * texts, and the drag state. The list it draws is settled, meaning the stored rows, or the order
 * just dropped by a drag until the next rows emission replaces it. Edit mode ends when savedTick
 * changes, or on Cancel, which also throws away draft rows. Pasted channels come in as draft rows
 * whose texts are already placed in edits. The add, paste and delete dialogs at the bottom are
 * shown by flags and close through their callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NetworkChannelsScreen(networkId: String, onBack: () -> Unit) {
    val vm: ChannelEditorViewModel = koinInject { parametersOf(networkId) }
    // The screen clears the view model itself when it leaves composition.
    DisposableEffect(vm) { onDispose { vm.onCleared() } }
    val rows by vm.rows.collectAsStateWithLifecycle()
    val network by vm.network.collectAsStateWithLifecycle()
    val capacity by vm.capacity.collectAsStateWithLifecycle()
    val writeError by vm.writeError.collectAsStateWithLifecycle()
    val isBusy by vm.isBusy.collectAsStateWithLifecycle()
    val rowErrors by vm.rowErrors.collectAsStateWithLifecycle()
    // Only its changes matter: each new value ends edit mode through the effect below.
    val savedTick by vm.savedTick.collectAsStateWithLifecycle()

    // Each of the three flags shows one dialog or mode. The paste, edit and add buttons are
    // disabled while the view model is busy.
    var adding by remember { mutableStateOf(false) }
    var pasting by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    // Name and key as edited, for the rows touched since Edit; only these are committed.
    val edits = remember { mutableStateMapOf<String, Pair<String, String>>() }
    // Also runs on first composition, so the screen always opens outside edit mode with no edits.
    // After that, each savedTick change drops every edit, including the texts of pasted draft
    // rows.
    LaunchedEffect(savedTick) {
        editing = false
        edits.clear()
    }
    // The row waiting for delete confirmation. The confirm dialog is shown while this is non-null.
    var deleting by remember { mutableStateOf<ChannelEditorViewModel.Row?>(null) }
    // Drag state shared with each row's handle.
    val dragFrom = remember { mutableStateOf<Int?>(null) }
    val dragTo = remember { mutableStateOf<Int?>(null) }
    // In pixels, and applied only to the dragged row's vertical offset.
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    // The order just dropped, shown until the stored order catches up.
    val pendingOrder = remember { mutableStateOf<List<String>?>(null) }
    // Puts the dropped order first and then appends any stored rows it lacks, keeping their stored
    // order. Ids that no longer exist are skipped. For example, pendingOrder [b, a] with rows [a,
    // b, c] gives [b, a, c].
    val settled = pendingOrder.value?.let { order ->
        val byId = rows.associateBy { it.rowId }
        order.mapNotNull { byId[it] } + rows.filter { it.rowId !in order }
    } ?: rows
    // Lets a drag handle's callbacks, which were created in an earlier composition, read the
    // newest settled list when they run.
    val settledNow = rememberUpdatedState(settled)
    // Any new rows emission clears the pending order, whether or not it carries the new order, and
    // settled then falls back to rows as stored.
    LaunchedEffect(rows) { pendingOrder.value = null }
    val haptics = LocalHapticFeedback.current
    // The pixel size of one row, used as the drag step. It matches the rows only while they have
    // the fixed height used outside edit mode.
    val pitchPx = with(LocalDensity.current) { ROW_HEIGHT.toPx() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(network?.displayLabel?.let { "$it Channels" } ?: "Channels") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { pasting = true }, enabled = !isBusy) {
                        Icon(Icons.Default.ContentPaste, contentDescription = "Paste channel link")
                    }
                    if (editing) {
                        // Cancel discards every draft row through the view model, including ones
                        // added by a paste, and drops all edited texts.
                        TextButton(onClick = {
                            rows.filter { it.isDraft }.forEach { vm.discardDraft(it.rowId) }
                            edits.clear()
                            editing = false
                        }) { Text("Cancel") }
                        TextButton(
                            onClick = { vm.commitAll(edits.map { (rowId, edit) -> ChannelEditorViewModel.RowEdit(rowId, edit.first, edit.second) }) },
                            enabled = !isBusy,
                        ) { Text("Save") }
                    } else {
                        // Edit and Add are hidden while editing, so no channel can be added in the
                        // middle of an edit.
                        IconButton(onClick = { editing = true }, enabled = !isBusy) {
                            Icon(Icons.Default.Edit, contentDescription = "Edit channels")
                        }
                        IconButton(onClick = { adding = true }, enabled = !isBusy) {
                            Icon(Icons.Default.Add, contentDescription = "Add channel")
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()),
        ) {
            // The capacity text turns the error colour once the node's slots are full.
            Text(
                capacity.label,
                style = MaterialTheme.typography.bodySmall,
                color = if (capacity.isFull) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // A write error stays on screen until Dismiss clears it in the view model.
            writeError?.let {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                    TextButton(onClick = { vm.clearWriteError() }) { Text("Dismiss") }
                }
            }
            // Iterates settled rather than rows, so a dropped order shows at once.
            settled.forEachIndexed { index, row ->
                val dragging = dragFrom.value == index
                // Outside edit mode every row has exactly ROW_HEIGHT, so drag steps of pitchPx
                // line up with the rows. In edit mode rows may grow to fit their fields, and no
                // handles are shown then.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (editing) Modifier.heightIn(min = ROW_HEIGHT) else Modifier.height(ROW_HEIGHT))
                        .offset { IntOffset(0, if (dragging) dragOffsetY.floatValue.roundToInt() else 0) }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only stored rows can be dragged, and only outside edit mode.
                    if (!row.isDraft && !editing) {
                        RowDragHandle(
                            row = row,
                            settledNow = settledNow,
                            haptics = haptics,
                            onSetOrder = { ids ->
                                val byId = settledNow.value.associateBy { it.rowId }
                                vm.setChannelOrder(ids.mapNotNull { byId[it]?.conversationId })
                            },
                            pitchPx = pitchPx,
                            dragFrom = dragFrom,
                            dragTo = dragTo,
                            dragOffsetY = dragOffsetY,
                            pendingOrder = pendingOrder,
                        )()
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        // Rows that are not field-editable keep their read-only text even in edit
                        // mode.
                        if (editing && row.isFieldsEditable) {
                            // An untouched row shows its stored name and key. The first keystroke
                            // stores the pair in edits, which marks the row to be committed, and
                            // keeps the field that was not typed in.
                            val (name, key) = edits[row.rowId] ?: (row.name to row.keyText)
                            OutlinedTextField(
                                value = name,
                                onValueChange = { edits[row.rowId] = it to key },
                                label = { Text("Name") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            OutlinedTextField(
                                value = key,
                                onValueChange = { edits[row.rowId] = name to it },
                                label = { Text("Key") },
                                singleLine = true,
                                textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // The category preview is recomputed on every recomposition from the
                            // texts as typed.
                            Text(
                                vm.previewCategory(name, key).name.lowercase(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            // An empty name is shown as Primary.
                            Text(row.name.ifEmpty { "Primary" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                "${row.category.name.lowercase()} · ${row.keyText}",
                                style = MaterialTheme.typography.bodySmall,
                                fontFamily = FontFamily.Monospace,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        (rowErrors[row.rowId] ?: row.switchDisabledReason)?.let {
                            // A per-row error from the view model takes precedence over the reason
                            // the switch is disabled.
                            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    // The switch writes straight to the view model, with no Save step, and is
                    // disabled while the view model is busy.
                    Switch(
                        checked = row.isOnActiveNode,
                        onCheckedChange = { on -> vm.setOnNode(row.rowId, on) },
                        enabled = row.switchEnabled && !isBusy,
                    )
                    // Rows that are public to the network get no delete button.
                    if (!row.isNetworkPublic) {
                        IconButton(onClick = DeleteRowAction({ deleting = it }, row)::invoke) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete ${row.name}")
                        }
                    }
                }
                HorizontalDivider()
            }
        }
    }

    // The dialog decides for itself when to close, through onDismiss.
    if (adding) {
        AddChannelDialog(vm = vm, onDismiss = { adding = false })
    }
    if (pasting) {
        // Each imported channel becomes a new draft row, and the row id returned by addDraftRow
        // keys its name and key in edits. Edit mode then turns on, so Save commits these rows with
        // any other edits and Cancel discards them.
        PasteChannelLinkDialog(
            vm = vm,
            onImport = { channels ->
                channels.forEach { edits[vm.addDraftRow()] = it.name to it.keyText }
                editing = true
                pasting = false
            },
            onDismiss = { pasting = false },
        )
    }

    // The confirmation is cleared before deleteChannel is called, so the dialog closes without
    // waiting for the result.
    deleting?.let { row ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    vm.deleteChannel(row.rowId)
                }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
            title = { Text("Delete ${row.name.ifEmpty { "this channel" }}?") },
            text = { Text("The channel is removed from this network and from the connected node.") },
        )
    }
}

/**
 * Name and key for a new channel. The key may be left empty for a channel whose key derives from
 * its name (a hashtag channel); Generate fills a random one. The dialog closes once the view
 * model reports the channel added, and shows its validation message otherwise.
 */
@Composable
private fun AddChannelDialog(vm: ChannelEditorViewModel, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    val addError by vm.addError.collectAsStateWithLifecycle()
    val addedTick by vm.addedTick.collectAsStateWithLifecycle()
    val isBusy by vm.isBusy.collectAsStateWithLifecycle()
    // The tick at the time the dialog opened. Only a later change, meaning an add that succeeded
    // while this dialog was open, closes it.
    val startTick = remember { addedTick }
    LaunchedEffect(addedTick) { if (addedTick != startTick) onDismiss() }
    // The add error is cleared when the dialog leaves, so the next open does not show a stale
    // message.
    DisposableEffect(Unit) { onDispose { vm.clearAddError() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add channel") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = key,
                    onValueChange = { key = it },
                    label = { Text("Key") },
                    placeholder = { vm.deriveKeyDisplay(name)?.let { Text(it) } },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Overwrites whatever key has been typed.
                TextButton(onClick = { key = vm.generateKey() }) { Text("Generate key") }
                addError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { vm.addChannel(name, key, ChannelNotificationLevel.ALL) },
                enabled = !isBusy,
            ) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * A channel link to paste. Its channels come back through [onImport] once the view model accepts
 * the link for this network; otherwise the dialog shows why not.
 */
@Composable
private fun PasteChannelLinkDialog(
    vm: ChannelEditorViewModel,
    onImport: (List<SharedChannel>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The pasted text, kept only while this dialog is open.
    var link by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Paste channel link") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = link,
                    onValueChange = { link = it; error = null },
                    label = { Text("Link") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Set only by a failed Import. A successful parse passes its channels up instead
                // and leaves the closing to the caller.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val result = vm.parseChannelLink(link)
                if (result.error == null) onImport(result.channels) else error = result.error
            }) { Text("Import") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
