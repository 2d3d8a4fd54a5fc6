/*
 * Lets the user add a radio node by choosing a protocol and connection type, then a discovered BLE
 * device, an mDNS service, a manual host and port, or a USB serial device. Every pick calls one
 * NodeListViewModel add method with the optional bindToNetworkId and then calls onBack right away.
 * The chosen protocol, connection type, multi-node flag, host and port live in remembered Compose
 * state. A DisposableEffect keyed on protocol and the multi-node flag starts BLE scanning and mDNS
 * discovery, and stops both whenever either key changes or the screen leaves. UsbDevicePicker
 * lists serial devices and passes back the picked id, name and baud rate.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.connection.serial.SerialTransport
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.NetworkHomeViewModel
import chat.ramble.viewmodel.NodeListViewModel
import chat.ramble.viewmodel.SettingsViewModel
import org.koin.compose.koinInject

/**
 * When lockedProtocol is given, it limits which protocol chips appear and seeds the starting
 * protocol and port.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddNodeScreen(
    onBack: () -> Unit,
    bindToNetworkId: String? = null,
    lockedProtocol: NodeProtocol? = null,
) {
    // Both view models come from Koin, so this screen shares their discovery lists, error message
    // and active network with any other screen that injects them.
    val nodeListVm = koinInject<NodeListViewModel>()
    val homeVm = koinInject<NetworkHomeViewModel>()
    val discoveredBle by nodeListVm.discoveredBle.collectAsStateWithLifecycle()
    val discoveredMdns by nodeListVm.discoveredMdns.collectAsStateWithLifecycle()
    val error by nodeListVm.errorMessage.collectAsStateWithLifecycle()
    val activeNetwork by homeVm.network.collectAsStateWithLifecycle()
    // remember has no keys here, so a later change of lockedProtocol does not reset a protocol the
    // user already picked.
    var protocol by remember { mutableStateOf(lockedProtocol ?: NodeProtocol.MESHTASTIC) }
    // These strings must match the branches of the when block below exactly; any other value
    // renders no connection content.
    var connectionType by remember { mutableStateOf("BLE") }
    var multiNodeSelected by remember { mutableStateOf(false) }
    val settingsVm = koinInject<SettingsViewModel>()
    val experimentalOn by settingsVm.experimentalFeaturesEnabled.collectAsStateWithLifecycle()
    var host by remember { mutableStateOf("") }
    // The port is kept as text so the field can hold partial or empty input; it is only parsed
    // when Connect is pressed.
    var port by remember { mutableStateOf(defaultTcpPort(lockedProtocol ?: NodeProtocol.MESHTASTIC).toString()) }

    // Changing a key disposes the old effect first. For example, switching from Meshtastic to
    // MeshCore stops both scans, then restarts them for MeshCore. Selecting multi-node stops
    // scanning and starts nothing. The stop calls run even if nothing was started.
    DisposableEffect(protocol, multiNodeSelected) {
        if (!multiNodeSelected) {
            nodeListVm.startBleScanning(protocol)
            nodeListVm.startMdnsDiscovery(protocol)
        }
        onDispose {
            nodeListVm.stopScanning()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    AddNodeTitle()
                },
                navigationIcon = {
                    AddNodeNavigationIcon(onBack = onBack)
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
            if (bindToNetworkId != null) {
                // A title appears only when the active network's id matches bindToNetworkId;
                // otherwise the generic wording is shown.
                val networkTitle = activeNetwork?.takeIf { it.id == bindToNetworkId }?.displayLabel
                Text(
                    if (networkTitle != null) "Adding to $networkTitle" else "Adding to this network",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The banner stays visible while errorMessage is non-null, and Dismiss clears it
            // through the view model.
            error?.let { msg ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        Icons.Default.Warning,
                        contentDescription = null,
                        tint = Color(0xFFE8912D),
                    )
                    Text(msg, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = { nodeListVm.clearError() }) { AddNodeDismissLabel() }
                }
            }

            Text("Protocol", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // With no lock, Meshtastic and MeshCore are offered. With a lock, only the locked
                // protocol is offered. APRS appears only when locked, and then its chip is
                // disabled. A chip click resets the port to that protocol's default, discarding
                // edits. It also forces BLE for MeshCore and drops USB for any protocol other than
                // APRS.
                buildList {
                    if (lockedProtocol == null || lockedProtocol == NodeProtocol.MESHTASTIC) add(NodeProtocol.MESHTASTIC)
                    if (lockedProtocol == null || lockedProtocol == NodeProtocol.MESHCORE) add(NodeProtocol.MESHCORE)
                    if (lockedProtocol == NodeProtocol.APRS) add(NodeProtocol.APRS)
                }.forEach { p ->
                    FilterChip(
                        selected = !multiNodeSelected && protocol == p,
                        onClick = {
                            multiNodeSelected = false
                            protocol = p
                            port = defaultTcpPort(p).toString()
                            if (p == NodeProtocol.MESHCORE) connectionType = "BLE"
                            if (p != NodeProtocol.APRS && connectionType == "USB") connectionType = "BLE"
                        },
                        label = { ProtocolLabel(p) },
                        enabled = lockedProtocol != NodeProtocol.APRS,
                    )
                }
                // The multi-node chip requires experimental features to be on and is never offered
                // when the screen is locked to APRS.
                if (lockedProtocol != NodeProtocol.APRS && experimentalOn) {
                    FilterChip(
                        selected = multiNodeSelected,
                        onClick = { multiNodeSelected = true },
                        label = { MultiNodeLabel() },
                    )
                }
            }

            // MeshCore gets no connection chips because selecting it forces BLE; multi-node mode
            // hides them as well.
            if (protocol != NodeProtocol.MESHCORE && !multiNodeSelected) {
                Text("Connection", style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    buildList {
                        add("BLE")
                        add("TCP")
                        // USB is listed only for APRS, matching the chip handler that leaves USB
                        // when switching to another protocol.
                        if (protocol == NodeProtocol.APRS) add("USB")
                    }.forEach { ct ->
                        FilterChip(
                            selected = connectionType == ct,
                            onClick = { connectionType = ct },
                            label = { ConnectionLabel(ct) },
                        )
                    }
                }
            }

            if (multiNodeSelected) {
                // Multi-node mode hands the whole flow to MultiNodeContent with the same back
                // action and network binding.
                MultiNodeContent(onDone = onBack, bindToNetworkId = bindToNetworkId)
            } else when (connectionType) {
                "USB" -> {
                    // A USB pick adds a serial node with the chosen baud rate and leaves the
                    // screen immediately.
                    UsbDevicePicker(
                        onPick = { id, name, baud ->
                            nodeListVm.addNodeSerial(protocol, id, name, baud, bindToNetworkId)
                            onBack()
                        },
                    )
                }
                "TCP" -> {
                    // Discovered services are listed only when present; manual entry below is
                    // always offered for TCP.
                    if (discoveredMdns.isNotEmpty()) {
                        Text("Discovered", style = MaterialTheme.typography.labelMedium)
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            discoveredMdns.forEach { mdns ->
                                ListItem(
                                    headlineContent = { MdnsHeadline(mdns) },
                                    supportingContent = { MdnsSupporting(mdns) },
                                    modifier = Modifier.clickable {
                                        // Connect via the resolved IP address when known, else the hostname.
                                        nodeListVm.addNodeTcp(protocol, mdns.ipAddress ?: mdns.host, mdns.port, bindToNetworkId)
                                        // Navigation happens straight after the add call, without
                                        // waiting for a connection result; failures surface
                                        // through errorMessage.
                                        onBack()
                                    },
                                )
                            }
                        }
                    }
                    Text("Manual entry", style = MaterialTheme.typography.labelMedium)
                    OutlinedTextField(
                        value = host,
                        onValueChange = { host = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { HostLabel() },
                    )
                    // The Number keyboard is only a hint: any text is accepted here and is only
                    // parsed on Connect.
                    OutlinedTextField(
                        value = port,
                        onValueChange = { port = it },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        label = { PortLabel() },
                    )
                    // The button needs a non-blank host. A port that does not parse as an Int,
                    // such as an empty field or "44o3", makes the click return without adding or
                    // leaving.
                    Button(
                        onClick = {
                            val portInt = port.toIntOrNull() ?: return@Button
                            nodeListVm.addNodeTcp(protocol, host, portInt, bindToNetworkId)
                            onBack()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = host.isNotBlank(),
                    ) {
                        AddNodeConnectLabel()
                    }
                }
                "BLE" -> {
                    // The spinner shows for as long as the BLE list is empty; there is no separate
                    // "nothing found" state.
                    if (discoveredBle.isEmpty()) {
                        CircularProgressIndicator()
                        Text("Scanning for BLE devices…")
                    } else {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // A device's supporting line is given only when it has a name;
                            // otherwise the ListItem gets null and shows only the headline.
                            discoveredBle.forEach { device ->
                                ListItem(
                                    headlineContent = { BleHeadline(device) },
                                    supportingContent = device.name?.let { { BleSupporting(device) } },
                                    modifier = Modifier.clickable {
                                        // The device object from the scan list is passed as is,
                                        // with the current protocol and optional network binding.
                                        nodeListVm.addNodeBle(protocol, device, bindToNetworkId)
                                        onBack()
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when covers every NodeProtocol value with no else branch, so adding a protocol fails to
 * compile until it gets a default port here.
 */
private fun defaultTcpPort(protocol: NodeProtocol): Int = when (protocol) {
    NodeProtocol.MESHTASTIC -> 4403
    NodeProtocol.MESHCORE -> 5525
    NodeProtocol.APRS -> 8001
}

/**
 * Lists serial devices, and shows a hint when there are none. A baud field and a Refresh button
 * follow in both cases.
 */
@Composable
private fun UsbDevicePicker(onPick: (id: String, name: String, baudRate: Int) -> Unit) {
    val context = LocalContext.current
    // This counter only serves as the remember key below; each increment forces the device list to
    // be read again.
    var refresh by remember { mutableIntStateOf(0) }
    var baud by remember { mutableStateOf("9600") }
    // Any exception from listDevices becomes an empty list, so an error looks the same as having
    // no device plugged in.
    val devices = remember(refresh) { runCatching { SerialTransport.listDevices(context) }.getOrDefault(emptyList()) }
    if (devices.isEmpty()) {
        Text(
            "No USB serial device found. Connect the radio or TNC with a USB cable, then tap Refresh.",
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The baud is parsed at click time. An empty field, or a number too large for an Int
            // such as "99999999999", falls back to 9600.
            devices.forEach { dev ->
                ListItem(
                    headlineContent = { Text(dev.name) },
                    supportingContent = { Text("${dev.id} · ${dev.driver}") },
                    modifier = Modifier.clickable { onPick(dev.id, dev.name, baud.toIntOrNull() ?: 9600) },
                )
            }
        }
    }
    // Non-digits are stripped as the user types, so pasting "115,200" leaves "115200"; the field
    // can still end up empty.
    OutlinedTextField(
        value = baud,
        onValueChange = { baud = it.filter { c -> c.isDigit() } },
        modifier = Modifier.fillMaxWidth(),
        label = { UsbBaudLabel() },
        supportingText = { UsbBaudSupporting() },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    // Refresh only bumps the key, so the next composition calls listDevices again.
    TextButton(onClick = { refresh++ }) { UsbRefreshLabel() }
}
