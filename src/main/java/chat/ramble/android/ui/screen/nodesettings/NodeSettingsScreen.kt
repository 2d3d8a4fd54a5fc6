/*
 * Manages one node: its connection, identity, network, channels, location and, per protocol, the
 * MeshCore contact storage and retry policy or the Meshtastic advanced config. Every value comes
 * from NodeSettingsViewModel's flows and every change goes back through one of its actions, so
 * the screen keeps only the open/closed state of its dialogs. An identity picked on the
 * identities screen arrives as stagedIdentityId and waits here until it is applied or dropped.
 * The focus argument names the section to show first ("channels" or "shortNameForwarding").
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.component.IdentityCard
import chat.ramble.android.ui.component.MapPickerSheet
import chat.ramble.android.ui.screen.AdvancedConfigEditor
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.viewmodel.NodeSettingsViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * Builds a view model for nodeId and releases it when the screen leaves composition, then collects
 * each of its flows into local state and draws one scrolling column of EditSection cards, picking
 * sections by the node's protocol. Until the node has loaded, only a placeholder line is shown
 * under the top bar. User actions call view-model methods directly. The composable's own state
 * holds drafts of the TCP address, an identity error message, the dialog flags and the scroll
 * requesters. Dialogs are composed after the Scaffold, driven by local flags or by
 * vm.pendingApply, and connectionLabel and applyStateLabel turn the view model's states into row
 * and descriptor text.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun NodeSettingsScreen(
    nodeId: String,
    onBackClick: () -> Unit,
    onProtocolNavigate: (NodeProtocol) -> Unit,
    stagedIdentityId: String?,
    onStagedIdentityClear: () -> Unit,
    focus: String?,
    onNetworkNavigate: (String) -> Unit,
) {
    // The view model's definition receives nodeId as its parameter, so each node gets an instance
    // built for that id.
    val vm: NodeSettingsViewModel = koinInject { parametersOf(nodeId) }
    // The screen itself calls onCleared when it leaves composition or when a different vm instance
    // replaces this one; nothing else in this function releases it.
    DisposableEffect(vm) { onDispose { vm.onCleared() } }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // value recomposes only the code that reads it.
    val node by vm.node.collectAsStateWithLifecycle()
    val connectionState by vm.connectionState.collectAsStateWithLifecycle()
    val battery by vm.batteryLevel.collectAsStateWithLifecycle()
    val autoConnect by vm.autoConnect.collectAsStateWithLifecycle()
    val isSaving by vm.isSaving.collectAsStateWithLifecycle()
    val reconnectStatus by vm.reconnectStatus.collectAsStateWithLifecycle()
    val publicKey by vm.publicKeyDisplay.collectAsStateWithLifecycle()
    val identities by vm.identities.collectAsStateWithLifecycle()
    val identitySaved by vm.nodeIdentitySaved.collectAsStateWithLifecycle()
    val networks by vm.availableNetworks.collectAsStateWithLifecycle()
    val pendingApply by vm.pendingApply.collectAsStateWithLifecycle()
    val applyState by vm.applyState.collectAsStateWithLifecycle()
    val aprsStationLabel by vm.aprsStationLabel.collectAsStateWithLifecycle()
    val channels by vm.channels.collectAsStateWithLifecycle()
    val networkChannels by vm.networkChannels.collectAsStateWithLifecycle()
    val watching by vm.channelWatch.collectAsStateWithLifecycle()
    val channelsApplying by vm.channelsApplying.collectAsStateWithLifecycle()
    val channelWriteError by vm.channelWriteError.collectAsStateWithLifecycle()
    val positionMode by vm.positionMode.collectAsStateWithLifecycle()
    val precisionLabel by vm.primaryChannelPrecisionLabel.collectAsStateWithLifecycle()
    val precisionBits by vm.primaryChannelPrecisionBits.collectAsStateWithLifecycle()
    val maxPrecisionBits by vm.primaryChannelMaxPrecisionBits.collectAsStateWithLifecycle()
    val fixedPosition by vm.fixedPosition.collectAsStateWithLifecycle()
    val hasStoredPosition by vm.hasStoredOwnPosition.collectAsStateWithLifecycle()
    val autoAdd by vm.autoAdd.collectAsStateWithLifecycle()
    val contactsFull by vm.contactsFull.collectAsStateWithLifecycle()
    val retryPolicyKey by vm.retryPolicyKey.collectAsStateWithLifecycle()
    val shortNameForwarding by vm.shortNameForwarding.collectAsStateWithLifecycle()
    val editParamsError by vm.editParamsError.collectAsStateWithLifecycle()

    // identityError is only set through the callbacks of saveNodeIdentityToLibrary and
    // applyIdentityToNode, and it shows as the Identity section's note.
    var identityError by remember { mutableStateOf<String?>(null) }
    var showAdvancedConfig by remember { mutableStateOf(false) }
    var showReboot by remember { mutableStateOf(false) }
    var showMapPicker by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    // These requesters are attached to the channels card and the Messages box below; the focus
    // effect calls bringIntoView on them.
    val channelsRequester = remember { BringIntoViewRequester() }
    val forwardingRequester = remember { BringIntoViewRequester() }

    // node is a delegated property and cannot be smart cast, so it is copied to a local val; after
    // the null check below, current is non-null throughout the column.
    val current = node
    // A focus scrolls its section into view once the node has loaded.
    LaunchedEffect(focus, current != null) {
        // The effect is keyed on current != null rather than on current, so it restarts when
        // loading flips, not on every node update. Before the node loads, the column and its
        // requesters are not composed, so nothing is requested.
        if (current == null) return@LaunchedEffect
        // Any other focus value, including null, scrolls nowhere.
        when (focus) {
            NodeSettingsFocus.CHANNELS -> channelsRequester.bringIntoView()
            NodeSettingsFocus.SHORT_NAME_FORWARDING -> forwardingRequester.bringIntoView()
        }
    }
    // The title uses longName, falls back to displayName when longName is empty, and reads "Node"
    // before the node has loaded.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(current?.longName?.ifEmpty { current.displayName } ?: "Node") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        if (current == null) {
            // Returning from the Scaffold content skips the whole column, but the dialogs after
            // the Scaffold still compose from their own flags.
            Text("This node is not loaded.", modifier = Modifier.padding(padding).padding(16.dp))
            return@Scaffold
        }
        // verticalScroll comes before the inner padding, so the padding scrolls with the content
        // rather than framing a fixed viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Either line under the card is hidden while its value is null: editParamsError as the
            // error note, reconnectStatus as the descriptor.
            EditSection(header = "Connection", note = editParamsError, descriptor = reconnectStatus) {
                EditRow(label = "Status") { Text(connectionLabel(connectionState)) }
                // The divider sits inside the let, so a null battery level leaves no doubled
                // divider.
                battery?.let { level ->
                    EditRowDivider()
                    EditRow(label = "Battery") { Text("$level%") }
                }
                EditRowDivider()
                EditRow(label = "Connect automatically") {
                    Switch(checked = autoConnect, onCheckedChange = { vm.setAutoConnect(it) })
                }
                EditRowDivider()
                EditRow(label = "Link") {
                    // Reconnect is disabled while isSaving is true; Reboot only opens the
                    // confirmation dialog below.
                    TextButton(onClick = { vm.saveAndReconnect() }, enabled = !isSaving) { Text("Reconnect") }
                    TextButton(onClick = { showReboot = true }) { Text("Reboot") }
                }
                (current.connectionParams as? ConnectionParams.Tcp)?.let { tcp ->
                    var host by remember(tcp) { mutableStateOf(tcp.host) }
                    // remember(tcp) resets both drafts whenever connectionParams becomes a
                    // different Tcp value, for example after a save, so the drafts start again
                    // from the stored host and port.
                    var port by remember(tcp) { mutableStateOf(tcp.port.toString()) }
                    EditRowDivider()
                    EditRow(label = "Host") {
                        // Each edit also clears editParamsError, so an old error does not stay
                        // beside a new draft.
                        BasicEditField(
                            value = host,
                            onValueChange = { host = it; vm.clearEditParamsError() },
                            autoCorrect = false,
                        )
                    }
                    EditRowDivider()
                    EditRow(label = "Port") {
                        BasicEditField(
                            value = port,
                            onValueChange = { port = it; vm.clearEditParamsError() },
                            keyboardType = KeyboardType.Number,
                        )
                    }
                    // The Save row appears only while a draft differs from the stored value. Port
                    // is compared as text, so "080" against stored 80 counts as changed.
                    if (host != tcp.host || port != tcp.port.toString()) {
                        EditRowDivider()
                        EditRow(label = "Address") {
                            // Port text that does not parse as an Int, such as "80a" or an empty
                            // field, is sent as 0.
                            TextButton(onClick = { vm.updateTcpParams(host, port.toIntOrNull() ?: 0) }) { Text("Save") }
                        }
                    }
                }
            }

            // APRS nodes have no Identity section.
            if (current.protocol != NodeProtocol.APRS) {
                EditSection(header = "Identity", note = identityError) {
                    EditRow(label = "Long name") { Text(current.longName.ifEmpty { current.displayName }) }
                    EditRowDivider()
                    EditRow(label = "Short name") { Text(current.shortName) }
                    // The public key row is hidden while the display string is empty;
                    // SelectionContainer lets the key be selected and copied.
                    if (publicKey.isNotEmpty()) {
                        EditRowDivider()
                        EditRow(label = "Public key") {
                            SelectionContainer {
                                Text(publicKey, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    EditRowDivider()
                    EditRow(label = "Identity") {
                        TextButton(onClick = { onProtocolNavigate(current.protocol) }) { Text("Choose") }
                        // Save is offered only for MeshCore nodes whose identity nodeIdentitySaved
                        // reports as not yet saved.
                        if (current.protocol == NodeProtocol.MESHCORE && !identitySaved) {
                            TextButton(onClick = { vm.saveNodeIdentityToLibrary { identityError = it } }) { Text("Save") }
                        }
                    }
                    // This block shows only while an identity is staged. If the id is not among
                    // identities, the card is skipped and the row reads "Use picked identity", but
                    // Apply still sends the id.
                    stagedIdentityId?.let { stagedId ->
                        val staged = identities.firstOrNull { it.id == stagedId }
                        EditRowDivider()
                        staged?.let { identity ->
                            Box(Modifier.padding(horizontal = 12.dp)) {
                                IdentityCard(
                                    name = identity.name,
                                    shortName = identity.shortName.takeIf { current.protocol != NodeProtocol.MESHCORE },
                                    publicKey = identity.publicKeyDisplay,
                                    canNavigate = true,
                                    onClick = { onProtocolNavigate(current.protocol) },
                                    pending = true,
                                )
                            }
                        }
                        EditRow(label = "Use ${staged?.name ?: "picked identity"}") {
                            TextButton(onClick = onStagedIdentityClear) { Text("Cancel") }
                            // The staged id is cleared right after applyIdentityToNode is called,
                            // without waiting for its result; any failure comes back through the
                            // callback into identityError.
                            TextButton(onClick = {
                                vm.applyIdentityToNode(stagedId) { identityError = it }
                                onStagedIdentityClear()
                            }) { Text("Apply") }
                        }
                    }
                }
            }

            // APRS nodes get AprsNetworkSection instead of the network and channel cards. Picking
            // a network navigates only when the node already has a networkId.
            if (current.protocol == NodeProtocol.APRS) {
                AprsNetworkSection(
                    node = current,
                    stationLabel = aprsStationLabel,
                    onPickNetwork = { current.networkId?.let(onNetworkNavigate) },
                )
            } else {
                // applyStateLabel gives the descriptor; Idle maps to null, so no line appears.
                EditSection(header = "Network", descriptor = applyStateLabel(applyState)) {
                    EditRow(label = "Network") {
                        DropdownChoice(
                            selected = current.network,
                            options = networks,
                            optionLabel = { it.displayLabel },
                            // The node's own coding rate and power ride along unchanged; an unknown
                            // coding rate is the LoRa default 4/5, an unknown power the default 0.
                            onSelect = { vm.pickNetwork(it, current.codingRate ?: 5, current.txPower ?: 0) },
                        )
                    }
                    // The Channels and Radio settings rows need a network id, so a node without
                    // one shows only the dropdown.
                    current.networkId?.let { networkId ->
                        EditRowDivider()
                        EditRow(label = "Channels") {
                            TextButton(onClick = { onNetworkNavigate(networkId) }) { Text("Edit") }
                        }
                        EditRowDivider()
                        EditRow(label = "Radio settings") {
                            // Done and Error stay until dismissed.
                            if (applyState is NodeSettingsViewModel.ApplyState.Done ||
                                applyState is NodeSettingsViewModel.ApplyState.Error
                            ) {
                                TextButton(onClick = { vm.clearApplyState() }) { Text("Dismiss") }
                            }
                            // Re-apply is disabled only while an apply is Running, and it can be
                            // pressed in the Idle, Done and Error states.
                            TextButton(
                                onClick = { vm.reapplyCurrentNetwork() },
                                enabled = applyState !is NodeSettingsViewModel.ApplyState.Running,
                            ) { Text("Re-apply") }
                        }
                    }
                }
                // The card gets the current slots and network channels and reports the chosen
                // primary id and kept channels through onApply. It is locked while
                // channelsApplying is true, and positionOn is true for every position mode except
                // OFF. The modifier attaches the requester used by the "channels" focus.
                NodeChannelsSection(
                    node = current,
                    slots = channels,
                    networkChannels = networkChannels,
                    watching = watching,
                    positionOn = positionMode != DeviceConfigSerializer.PositionMode.OFF,
                    precisionLabel = precisionLabel,
                    locked = channelsApplying,
                    onApply = { primaryId, kept -> vm.applyChannels(primaryId, kept) },
                    modifier = Modifier.bringIntoViewRequester(channelsRequester),
                )
                // A channel write error is shown under the card until Dismiss clears it in the
                // view model.
                channelWriteError?.let {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = { vm.clearChannelWriteError() }) { Text("Dismiss") }
                    }
                }
            }

            // Location and the device config editor are Meshtastic-only.
            if (current.protocol == NodeProtocol.MESHTASTIC) {
                // Picking a precision calls applyIdentitySection with only precisionBits set;
                // identity, mode and coordinates are passed as null and altitude as 0. The card's
                // controls are enabled only while Connected, and editing the fixed position opens
                // the map picker below.
                LocationCard(
                    mode = positionMode,
                    precisionLabel = precisionLabel,
                    precisionBits = precisionBits,
                    maxPrecisionBits = maxPrecisionBits,
                    onPickPrecision = { bits ->
                        vm.applyIdentitySection(
                            identityId = null,
                            precisionBits = bits,
                            locationMode = null,
                            fixedLatE7 = null,
                            fixedLonE7 = null,
                            fixedAltM = 0,
                        )
                    },
                    fixedPosition = fixedPosition,
                    enabled = connectionState is ConnectionState.Connected,
                    pending = isSaving,
                    onPickMode = { vm.setLocationMode(it) },
                    onMismatchTap = { vm.resetPositionToOff() },
                    onForgetPosition = { vm.forgetPosition() },
                    hasStoredPosition = hasStoredPosition,
                    onEditFixed = { showMapPicker = true },
                )
                // Open only raises the flag; the editor itself is the full-width Dialog at the end
                // of the function.
                EditSection(header = "Advanced") {
                    EditRow(label = "Device config") {
                        TextButton(onClick = { showAdvancedConfig = true }) { Text("Open") }
                    }
                }
            }

            // The contact storage card appears only for MeshCore; managing contacts navigates only
            // when the node has a networkId.
            if (current.protocol == NodeProtocol.MESHCORE) {
                ContactStorageSection(
                    autoAdd = autoAdd,
                    contactsFull = contactsFull,
                    onSetAutoAdd = { vm.setAutoAdd(it) },
                    onManageContacts = { current.networkId?.let(onNetworkNavigate) },
                )
            }

            // The requester sits on a Box around the whole Messages section, so the
            // "shortNameForwarding" focus scrolls here even for nodes where the switch is not
            // shown.
            Box(Modifier.bringIntoViewRequester(forwardingRequester)) {
                // Both the descriptor and the selection look up the policy whose storageValue
                // equals retryPolicyKey. If none matches, the descriptor is hidden and the
                // dropdown shows a dash.
                EditSection(
                    header = "Messages",
                    descriptor = vm.retryPolicies.firstOrNull { it.storageValue == retryPolicyKey }?.detail,
                ) {
                    // Selecting a policy stores only its storageValue; the row then follows the
                    // retryPolicyKey flow rather than the local choice.
                    EditRow(label = "Retries") {
                        DropdownChoice(
                            selected = vm.retryPolicies.firstOrNull { it.storageValue == retryPolicyKey },
                            options = vm.retryPolicies,
                            optionLabel = { it.title },
                            onSelect = { vm.setRetryPolicy(it.storageValue) },
                        )
                    }
                    // The short-name forwarding switch exists only for Meshtastic nodes.
                    if (current.protocol == NodeProtocol.MESHTASTIC) {
                        EditRowDivider()
                        EditRow(label = "Forward short names") {
                            Switch(checked = shortNameForwarding, onCheckedChange = { vm.setShortNameForwarding(it) })
                        }
                    }
                }
            }
        }
    }

    // The dialog shows while vm.pendingApply holds a network. Because that state belongs to the
    // view model, the dialog closes only after confirmPendingApply or cancelPendingApply changes
    // it; both tapping outside and Cancel call cancelPendingApply.
    pendingApply?.let { network ->
        AlertDialog(
            onDismissRequest = { vm.cancelPendingApply() },
            confirmButton = { TextButton(onClick = { vm.confirmPendingApply() }) { Text("Apply") } },
            dismissButton = { TextButton(onClick = { vm.cancelPendingApply() }) { Text("Cancel") } },
            title = { Text("Apply ${network.displayLabel}?") },
            text = { Text("The node's radio settings will be changed to this network's, and the node will reboot.") },
        )
    }

    // The flag is cleared before rebootNode is called, so the dialog closes whatever the reboot
    // call does.
    if (showReboot) {
        AlertDialog(
            onDismissRequest = { showReboot = false },
            confirmButton = {
                TextButton(onClick = {
                    showReboot = false
                    vm.rebootNode()
                }) { Text("Reboot") }
            },
            dismissButton = { TextButton(onClick = { showReboot = false }) { Text("Cancel") } },
            title = { Text("Reboot node?") },
            text = { Text("The node disconnects while it restarts.") },
        )
    }

    if (showMapPicker) {
        // The picker opens at the stored fixed position when there is one, otherwise with null
        // start values, and saving also closes it.
        MapPickerSheet(
            onSave = { lat, lon, alt ->
                showMapPicker = false
                vm.setFixedPosition(lat, lon, alt)
            },
            onDismiss = { showMapPicker = false },
            initialLatitude = fixedPosition?.latitude,
            initialLongitude = fixedPosition?.longitude,
            initialAltitudeMeters = fixedPosition?.altitudeMeters,
        )
    }

    if (showAdvancedConfig) {
        // With usePlatformDefaultWidth false, the editor is not held to the platform's default
        // dialog width.
        Dialog(
            onDismissRequest = { showAdvancedConfig = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The editor gets only nodeId and onDismiss, not this screen's view model.
            AdvancedConfigEditor(nodeId = nodeId, onDismiss = { showAdvancedConfig = false })
        }
    }
}

/**
 * The when has no else, so every ConnectionState case must be listed. Object states match by
 * equality, while Connected and Error match by type; Error shows its cause.
 */
private fun connectionLabel(state: ConnectionState): String = when (state) {
    ConnectionState.Disconnected -> "Disconnected"
    ConnectionState.Connecting -> "Connecting…"
    is ConnectionState.Connected -> "Connected"
    ConnectionState.Reconnecting -> "Reconnecting…"
    is ConnectionState.Error -> "Error: ${state.cause}"
}

/**
 * Running shows the phase name in lower case and the elapsed seconds, so a phase named SEND at 12
 * seconds gives "Applying (send) · 12s". Idle gives null so no descriptor line is drawn.
 */
private fun applyStateLabel(state: NodeSettingsViewModel.ApplyState): String? = when (state) {
    NodeSettingsViewModel.ApplyState.Idle -> null
    is NodeSettingsViewModel.ApplyState.Running -> "Applying (${state.phase.name.lowercase()}) · ${state.elapsedSeconds}s"
    NodeSettingsViewModel.ApplyState.Done -> "Applied."
    is NodeSettingsViewModel.ApplyState.Error -> state.message
}
