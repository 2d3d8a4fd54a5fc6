/*
 * Compose UI for finding, connecting to and managing a multi-node device over Bluetooth or TCP,
 * and for choosing which of its slot nodes a settings screen shows. MultiNodeScreen wraps
 * MultiNodeContent in a scrolling scaffold. MultiNodeContent starts discovery or a known-device
 * connection when it enters composition and stops discovery when it leaves. It then renders from
 * the view model's state: a device picker while Idle or Failed, a spinner while Connecting, and
 * the header, an optional join card and the slot cards once Connected. Slot removal goes through a
 * confirm dialog held in local state, and NodeSettingsWithSlots observes a node's siblings so the
 * user can switch which one its content renders.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.component.ConnectionTypeIcon
import chat.ramble.android.ui.component.BatteryIcon
import chat.ramble.connection.multinode.MultiNodeManager
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.MultiNodeLink
import chat.ramble.domain.model.Network
import chat.ramble.protocol.multinode.RmnProtocol
import chat.ramble.viewmodel.MultiNodeDeviceItem
import chat.ramble.viewmodel.MultiNodeSlotItem
import chat.ramble.viewmodel.MultiNodeViewModel
import chat.ramble.viewmodel.NetworkHomeViewModel
import org.koin.compose.koinInject

/**
 * Scaffold with a back arrow around the multi-node content. The modifier order matters: scaffold
 * insets come first, then imePadding keeps the address fields above the keyboard, then the scroll,
 * and the 16dp padding last so it sits inside the scrolled area.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MultiNodeScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    bindToNetworkId: String? = null,
    connectDeviceId: String? = null,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Multi-node") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // MultiNodeContent emits its items straight into this Column, so they are stacked and
            // spaced 16dp apart by the Column's arrangement.
            MultiNodeContent(
                onDone = onDone,
                bindToNetworkId = bindToNetworkId,
                connectDeviceId = connectDeviceId,
            )
        }
    }
}

/**
 * Emits several top-level items with no container of its own, so it relies on a caller's Column
 * (as in MultiNodeScreen) to lay them out vertically.
 */
@Composable
fun MultiNodeContent(
    onDone: () -> Unit,
    bindToNetworkId: String? = null,
    connectDeviceId: String? = null,
) {
    // Both view models come from Koin. home only supplies the current network that the join card
    // offers.
    val model: MultiNodeViewModel = koinInject()
    val home: NetworkHomeViewModel = koinInject()

    // Keyed on model, so it runs once per view model instance and a later change to
    // connectDeviceId does not rerun it. stopDiscovery runs on dispose even when the connectKnown
    // path was taken instead of discovery.
    DisposableEffect(model) {
        if (connectDeviceId != null) {
            model.connectKnown(connectDeviceId)
        } else {
            model.startDiscovery()
        }
        onDispose { model.stopDiscovery() }
    }

    // All flows are collected with lifecycle awareness, so the screen stops receiving updates
    // while it is below the started state.
    val state by model.state.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val nearbyBle by model.discoveredBle.collectAsStateWithLifecycle()
    val nearbyWifi by model.discoveredTcp.collectAsStateWithLifecycle()
    val knownDevices by model.knownDevices.collectAsStateWithLifecycle()
    val network by home.network.collectAsStateWithLifecycle()

    // The current network, but only if it is the one asked for by id.
    val bound = network?.takeIf { bindToNetworkId == null || it.id == bindToNetworkId }

    // Manual entry, including the prefilled port, uses remember rather than rememberSaveable, so
    // it survives recomposition but not leaving composition.
    var manualIdentifier by remember { mutableStateOf("") }
    var manualPort by remember { mutableStateOf("4410") }
    // A non-null value shows the removal dialog at the end of this function, and any dismiss path
    // sets it back to null.
    var slotPendingRemoval by remember { mutableStateOf<MultiNodeSlotItem?>(null) }

    // The error row appears above whatever the state branch shows, and OK clears it through the
    // view model.
    error?.let { message ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                Icons.Default.Warning,
                contentDescription = null,
                tint = Color(0xFFE8912D),
            )
            Text(message, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = model::clearError) { Text("OK") }
        }
    }

    // s is captured once so the smart casts below hold for the whole branch.
    when (val s = state) {
        is MultiNodeViewModel.State.Idle, is MultiNodeViewModel.State.Failed -> {
            // Failed reuses the Idle picker so the user can retry straight away, with the failure
            // message shown above it.
            if (s is MultiNodeViewModel.State.Failed) {
                Text(s.message, color = MaterialTheme.colorScheme.error)
            }
            Text("Nearby", style = MaterialTheme.typography.labelLarge)
            // The scanning hint shows only while both lists are empty and disappears as soon as
            // any BLE or TCP device is found.
            if (nearbyBle.isEmpty() && nearbyWifi.isEmpty()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("Scanning for multi-nodes…")
                }
            }
            // The title falls back to the address when the name is null. The detail appends the
            // multi-node summary only when one was advertised, for example "Bluetooth · …" versus
            // just "Bluetooth".
            nearbyBle.forEach { device ->
                DeviceRow(
                    title = device.name ?: device.address,
                    detail = "Bluetooth" + (device.multiNode?.let { " · ${it.summary}" } ?: ""),
                    type = ConnectionType.BLE,
                    onClick = { model.connectBle(device.address, device.name ?: device.address) },
                )
            }
            // An empty service name falls back to the host. The connection uses the resolved
            // ipAddress when there is one, otherwise the host, and the detail text shows the same
            // choice.
            nearbyWifi.forEach { service ->
                DeviceRow(
                    title = service.name.ifEmpty { service.host },
                    detail = "${service.ipAddress ?: service.host}:${service.port}",
                    type = ConnectionType.TCP,
                    onClick = { model.connectTcp(service.ipAddress ?: service.host, service.port) },
                )
            }
            if (knownDevices.isNotEmpty()) {
                Text("Known devices", style = MaterialTheme.typography.labelLarge)
                knownDevices.forEach { device ->
                    val used = device.slots.size
                    // When capabilities are unknown, the limit falls back to the used count. For
                    // example, 3 slots with no capabilities reads "3 of 3 slots in use".
                    val limit = device.capabilities?.maxSlots ?: device.slots.size
                    // Any link type other than BLE is drawn as TCP.
                    DeviceRow(
                        title = MultiNodeManager.label(device),
                        detail = "$used of $limit slots in use",
                        type = if (device.link.type == MultiNodeLink.Type.BLE)
                            ConnectionType.BLE else ConnectionType.TCP,
                        onClick = { model.connectKnown(device.deviceId) },
                    )
                }
            }
            Text("Connect by address", style = MaterialTheme.typography.labelLarge)
            OutlinedTextField(
                value = manualIdentifier,
                onValueChange = { manualIdentifier = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Address") },
            )
            OutlinedTextField(
                value = manualPort,
                onValueChange = { manualPort = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Port") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // The port is parsed again on click, and the button is enabled only for a non-blank
            // address and a port that parses as an Int. For example, "44a" leaves it disabled.
            Button(
                onClick = { manualPort.toIntOrNull()?.let { model.connectTcp(manualIdentifier, it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = manualIdentifier.isNotBlank() && manualPort.toIntOrNull() != null,
            ) { Text("Connect") }
        }
        is MultiNodeViewModel.State.Connecting -> {
            // Shows only the label of the target being connected. No device list or manual entry
            // is available until the state changes.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("Connecting to ${s.label}…")
            }
        }
        is MultiNodeViewModel.State.Connected -> {
            // The Connected branch shows the header, then the join card, then the slots.
            DeviceHeader(s.device)
            // The join card appears only when a network survived the bindToNetworkId filter above.
            // Otherwise only the slot list is shown.
            bound?.let { joinedNetwork ->
                JoinCard(
                    device = s.device,
                    network = joinedNetwork,
                    busy = busy,
                    model = model,
                    onDone = onDone,
                )
            }
            Text("Slots", style = MaterialTheme.typography.labelLarge)
            // onUse passes an empty completion, so binding from a slot card keeps the user on this
            // screen, unlike JoinCard, which calls onDone.
            s.device.slots.forEach { slot ->
                SlotCard(
                    slot = slot,
                    busy = busy,
                    onUse = { model.bindSlot(slot.slotUid) {} },
                    onRemove = { slotPendingRemoval = slot },
                )
            }
            // One placeholder line per free slot. Nothing is drawn when freeSlots is zero.
            repeat(s.device.freeSlots) {
                Text(
                    "Free slot",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                "Each slot is a node on its own network. Ramble only puts the " +
                    "device on networks you choose.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    // Drawn after the state content whatever the state is. Remove calls removeSlot and closes the
    // dialog at once, without waiting for the result. The warning gains a sentence when the slot
    // already has a node.
    slotPendingRemoval?.let { slot ->
        AlertDialog(
            onDismissRequest = { slotPendingRemoval = null },
            confirmButton = {
                TextButton(onClick = {
                    model.removeSlot(slot.slotUid)
                    slotPendingRemoval = null
                }) { Text("Remove") }
            },
            dismissButton = {
                TextButton(onClick = { slotPendingRemoval = null }) { Text("Cancel") }
            },
            title = { Text("Remove slot?") },
            text = {
                Text(
                    "The device forgets this slot's key, contacts and unread " +
                        "messages." + (if (slot.nodeId != null) " Its node is " +
                        "removed from Ramble too." else ""),
                )
            },
        )
    }
}

/**
 * One tappable row for a nearby or known device. The whole list item is the click target, a fixed
 * hub icon leads, and the connection-type icon sits beside the detail.
 */
@Composable
private fun DeviceRow(
    title: String,
    detail: String,
    type: ConnectionType,
    onClick: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                ConnectionTypeIcon(type, MaterialTheme.colorScheme.onSurfaceVariant)
                Text(detail)
            }
        },
        leadingContent = {
            Icon(Icons.Default.Hub, contentDescription = null)
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Name, slot usage and an optional status row for the connected device. An empty firmware string
 * counts as absent, and the status row is skipped when battery, external power and firmware are
 * all missing.
 */
@Composable
private fun DeviceHeader(device: MultiNodeDeviceItem) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(device.name, style = MaterialTheme.typography.titleMedium)
        Text(
            "${device.slots.size} of ${device.maxSlots} slots in use",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val chip = device.batteryPct
        val firmware = device.firmware.takeIf { it.isNotEmpty() }
        if (chip != null || device.externalPower || firmware != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val dim = MaterialTheme.colorScheme.onSurfaceVariant
                val style = MaterialTheme.typography.bodySmall
                // With a known percent, the text always shows the real value while the icon may
                // get 101. For example, 80% on external power draws the external-power icon with
                // "80%". "USB power" appears only when no percent is known.
                if (chip != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // 101 draws the icon as on external power.
                        BatteryIcon(
                            level = if (device.externalPower) 101 else chip,
                            modifier = Modifier.size(width = 18.dp, height = 9.dp),
                        )
                        Text("$chip%", color = dim, style = style)
                    }
                } else if (device.externalPower) {
                    Text("USB power", color = dim, style = style)
                }
                // Firmware is shown independently of the battery, so it can appear alone in the
                // row.
                if (firmware != null) {
                    Text("Firmware $firmware", color = dim, style = style)
                }
            }
        }
    }
}

/** Shows whether the device is on the chosen Network and offers to join it if not. */
@Composable
private fun JoinCard(
    device: MultiNodeDeviceItem,
    network: Network,
    busy: Boolean,
    model: MultiNodeViewModel,
    onDone: () -> Unit,
) {
    // The first slot already assigned to this network, if any, decides the branch below.
    val existing = device.slots.firstOrNull { it.networkId == network.id }
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(network.displayLabel, style = MaterialTheme.typography.labelLarge)
            // Order matters. A slot for this network is checked before free slots, so a device
            // already holding the network is never given a second slot for it. A slot with a node
            // is done, a slot without one gets bound, a free slot starts a new join, and otherwise
            // the user must remove a slot.
            when {
                existing?.nodeId != null -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(Icons.Default.CheckCircle, null, tint = Color(0xFF34A853))
                        Text("On ${network.displayLabel}")
                    }
                    TextButton(onClick = onDone) { Text("Done") }
                }
                existing != null -> {
                    // Binds the existing slot rather than creating one, then leaves via onDone
                    // once the view model invokes the callback.
                    Button(
                        onClick = { model.bindSlot(existing.slotUid) { onDone() } },
                        enabled = !busy,
                    ) { Text("Join ${network.displayLabel}") }
                }
                device.freeSlots > 0 -> {
                    // Joins on a free slot, passing null as the second argument, and leaves via
                    // onDone through the callback.
                    Button(
                        onClick = { model.joinNetwork(network.id, null) { onDone() } },
                        enabled = !busy,
                    ) { Text("Join ${network.displayLabel}") }
                }
                else -> {
                    Text(
                        "Every slot is in use. Remove one to join " +
                            network.displayLabel + ".",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Shown under any branch while busy. The join buttons are disabled in the meantime, so
            // a second request cannot start.
            if (busy) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(
                        "Setting up the slot…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Card for one slot showing its number, network, protocol, radio label and name. It offers "Use on
 * this phone" only when the slot has no node, and a remove button; both are disabled while busy.
 */
@Composable
private fun SlotCard(
    slot: MultiNodeSlotItem,
    busy: Boolean,
    onUse: () -> Unit,
    onRemove: () -> Unit,
) {
    Card {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The slot index is zero-based, so it is shown plus one. For example, index 0 appears
            // as "1".
            Text(
                "${slot.index + 1}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    // A slot whose network is not saved in the app has a null networkName and gets
                    // the fallback text.
                    Text(
                        slot.networkName ?: "Not a saved network",
                        modifier = Modifier.weight(1f),
                    )
                    // Only MESHCORE gets its own label. Every other protocol value is shown as
                    // Meshtastic.
                    Text(
                        if (slot.protocol == RmnProtocol.MESHCORE) "MeshCore" else "Meshtastic",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    slot.radioLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // An empty slot name is skipped so no blank text takes up space in the row.
                    if (slot.name.isNotEmpty()) {
                        Text(slot.name, style = MaterialTheme.typography.bodySmall)
                    }
                    if (slot.nodeId != null) {
                        Text(
                            "In Ramble",
                            color = Color(0xFF34A853),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    } else {
                        // The slot has no node in Ramble yet.
                        TextButton(onClick = onUse, enabled = !busy) { Text("Use on this phone") }
                    }
                }
            }
            // Only opens the confirm dialog through onRemove. The removal itself happens in
            // MultiNodeContent.
            IconButton(onClick = onRemove, enabled = !busy) {
                Icon(Icons.Default.Close, contentDescription = "Remove slot")
            }
        }
    }
}

// --- One Node settings per slot -----------------------------------------

/**
 * Pick which slot of a multi-node device the settings are for.
 *
 * The content is recreated for each selected node id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NodeSettingsWithSlots(
    nodeId: String,
    content: @Composable (String) -> Unit,
) {
    // Only stops discovery on dispose and never starts it, so leaving these settings ends any scan
    // still running on this view model.
    val model: MultiNodeViewModel = koinInject()
    DisposableEffect(model) { onDispose { model.stopDiscovery() } }
    // The sibling flow is recreated when nodeId changes. Until its first emission the list is
    // empty, so no picker is drawn.
    val siblings by remember(nodeId) { model.observeSiblings(nodeId) }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Selection resets to nodeId whenever nodeId changes, so a new node never inherits the
    // previous node's choice.
    var selected by remember(nodeId) { mutableStateOf(nodeId) }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A picker only when the device has more than one slot node.
        if (siblings.size > 1) {
            // The picker takes the status-bar inset itself, because it is the top element when
            // shown.
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // Each segment is labelled with the raw node id. itemShape with index and count
                // gives the end segments their rounded outer corners.
                siblings.forEachIndexed { index, node ->
                    SegmentedButton(
                        selected = node.id == selected,
                        onClick = { selected = node.id },
                        shape = SegmentedButtonDefaults.itemShape(index, siblings.size),
                        label = { Text(node.id) },
                    )
                }
            }
        }
        // The content takes all height left below the picker, or the whole column when the picker
        // is hidden.
        Box(modifier = Modifier.weight(1f)) {
            // Because remembered state inside content is dropped on every switch, one slot's edits
            // never carry over into another slot's settings.
            key(selected) {
                content(selected)
            }
        }
    }
}
