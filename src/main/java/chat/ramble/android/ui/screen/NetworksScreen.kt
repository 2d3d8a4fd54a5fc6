/*
 * Lists the saved networks of one protocol and opens the add/edit form over the list. A tap on a
 * network edits it; the add button opens a new one. For Meshtastic the networks heard in mesh
 * beacons are listed below the saved ones: Add stages a prefill in MeshBeaconViewModel, and the
 * staged prefill opens the form seeded with the beacon's values. Saving, deleting and removing a
 * network's contacts go through NetworkListViewModel. NewNetworkDialog is the same form for a new
 * network of a given protocol, used by the home screen's add-network sheet.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.screen.nodesettings.NetworkEditDialog
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.label
import chat.ramble.protocol.aprs.AprsRegion
import chat.ramble.protocol.aprs.AprsRegionDefaults
import chat.ramble.viewmodel.MeshBeaconViewModel
import chat.ramble.viewmodel.NetworkListViewModel
import chat.ramble.viewmodel.RailViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NetworksScreen(protocol: NodeProtocol, onBack: () -> Unit) {
    val vm: NetworkListViewModel = koinInject { parametersOf(protocol) }
    val beaconVm: MeshBeaconViewModel = koinInject()
    val railVm: RailViewModel = koinInject()
    DisposableEffect(vm) { NetworksScreenListDisposal(vm) }
    // A prefill staged on another screen must not open the form here later.
    DisposableEffect(beaconVm) { NetworksScreenBeaconPrefillDisposal(beaconVm) }
    val networks by vm.networks.collectAsStateWithLifecycle()
    val detected by beaconVm.listed.collectAsStateWithLifecycle()
    val prefill by beaconVm.pendingPrefill.collectAsStateWithLifecycle()
    // The network being edited; a blank template (empty id) while adding a new one.
    var editing by remember { mutableStateOf<Network?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${protocol.label} Networks") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { editing = newNetworkTemplate(protocol) }) {
                        Icon(Icons.Default.Add, contentDescription = "Add network")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (networks.isEmpty()) {
                item {
                    Text(
                        "No ${protocol.label} networks yet.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        modifier = Modifier.padding(24.dp),
                    )
                }
            }
            items(networks, key = { it.id }) { network ->
                ListItem(
                    headlineContent = { Text(network.displayLabel) },
                    supportingContent = network.community.takeIf { it.isNotBlank() }?.let { { Text(it) } },
                    modifier = Modifier.clickable { editing = network },
                )
                HorizontalDivider()
            }
            // Beacon offers describe Meshtastic networks only.
            if (protocol == NodeProtocol.MESHTASTIC && detected.isNotEmpty()) {
                item {
                    Text(
                        "Detected Networks",
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(start = 16.dp, top = 24.dp, bottom = 8.dp),
                    )
                }
                items(detected, key = { it.beaconId }) { item ->
                    ListItem(
                        headlineContent = { Text(item.title) },
                        supportingContent = { Text(item.matchedNetworkLabel?.let { "${item.subtitle} · saved as $it" } ?: item.subtitle) },
                        trailingContent = {
                            if (item.isIgnored) {
                                TextButton(onClick = { beaconVm.unignore(item.beaconId) }) { Text("Unignore") }
                            } else if (item.matchedNetworkLabel == null) {
                                TextButton(onClick = { beaconVm.beginAdd(item.beaconId) }) { Text("Add") }
                            } else {
                                TextButton(onClick = { beaconVm.ignore(item.beaconId) }) { Text("Ignore") }
                            }
                        },
                    )
                }
            }
        }
    }

    // A staged beacon prefill opens the form once, then is consumed.
    LaunchedEffect(prefill) {
        prefill?.let { staged ->
            editing = staged
            beaconVm.clearPrefill()
        }
    }

    editing?.let { network ->
        key(network) {
            NetworkFormDialog(
                network = network,
                vm = vm,
                railVm = railVm.takeIf { network.id.isNotEmpty() },
                onDismiss = { editing = null },
            )
        }
    }
}

/**
 * The add form for a new network of [protocol], seeded from a staged beacon prefill of that
 * protocol when one is waiting.
 */
@Composable
fun NewNetworkDialog(protocol: NodeProtocol, onDismiss: () -> Unit) {
    val vm: NetworkListViewModel = koinInject { parametersOf(protocol) }
    val beaconVm: MeshBeaconViewModel = koinInject()
    DisposableEffect(vm) { NewNetworkDialogListDisposal(vm) }
    DisposableEffect(beaconVm) { NewNetworkDialogBeaconDisposal(beaconVm) }
    val prefill by beaconVm.pendingPrefill.collectAsStateWithLifecycle()
    val network = prefill?.takeIf { it.protocol == protocol } ?: newNetworkTemplate(protocol)
    key(network) {
        NetworkFormDialog(network = network, vm = vm, railVm = null, onDismiss = onDismiss)
    }
}

/** A new network is edited as a template with an empty id, so the form knows its protocol. */
private fun newNetworkTemplate(protocol: NodeProtocol): Network =
    Network(id = "", protocol = protocol, createdAtMs = 0L)

/**
 * The add/edit form in a full-screen dialog. A template (empty id) is saved as a new network;
 * a saved network is updated and offers the delete and remove-contacts actions.
 */
@Composable
private fun NetworkFormDialog(
    network: Network,
    vm: NetworkListViewModel,
    railVm: RailViewModel?,
    onDismiss: () -> Unit,
) {
    val networkId = network.id.takeIf { it.isNotEmpty() }
    val aprsFrequencyHz = if (network.protocol == NodeProtocol.APRS) {
        network.frequency ?: AprsRegion.DEFAULT.frequencyHz
    } else {
        null
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        NetworkEditDialog(
            existing = network,
            railVm = railVm,
            onSave = { name, _, region, sf, frequencyHz, bandwidthHz, _, publicName, publicKey, color, community, baudRate ->
                vm.saveNetwork(
                    networkId = networkId,
                    protocol = network.protocol,
                    name = name.orEmpty(),
                    color = color,
                    bandwidthHz = bandwidthHz?.takeIf { it > 0 },
                    spreadFactor = sf.takeIf { it > 0 },
                    frequencyHz = frequencyHz.takeIf { it > 0L },
                    frequencySlot = network.frequencySlot,
                    region = region.takeIf { it > 0 },
                    publicChannelName = publicName.orEmpty(),
                    publicChannelPsk = publicKey,
                    publicChannelSlotIndex = network.publicChannelSlotIndex,
                    community = community.orEmpty(),
                    baud = baudRate ?: network.baud ?: AprsRegionDefaults.DEFAULT_BAUD,
                )
                onDismiss()
            },
            onRemove = networkId?.let { id -> { vm.deleteNetwork(id) } },
            onDismiss = onDismiss,
            onRemoveContacts = networkId?.let { id -> { preserve: Boolean -> vm.removeContactsForNetwork(id, preserve) } },
            onPulse = networkId?.let { id -> { active: Boolean -> if (!active) railVm?.deactivateNetwork(id) } },
            aprsFrequencyHz = aprsFrequencyHz,
        )
    }
}
