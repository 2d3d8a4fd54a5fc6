/*
 * The texts of the add-node screen: the top bar's title and back button, the chip labels, the
 * discovered-device rows and the field and button labels.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import chat.ramble.connection.ble.BleDiscoveredDevice
import chat.ramble.connection.tcp.MdnsServiceInfo
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.label

@Composable
internal fun AddNodeTitle() = Text("Add Node")

@Composable
internal fun AddNodeNavigationIcon(onBack: () -> Unit) =
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

@Composable
internal fun AddNodeDismissLabel() = Text("Dismiss")

@Composable
internal fun ProtocolLabel(protocol: NodeProtocol) = Text(protocol.label)

@Composable
internal fun MultiNodeLabel() = Text("Multi-node")

/** The connection chips are keyed by their shown text: "BLE", "TCP" or "USB". */
@Composable
internal fun ConnectionLabel(connectionType: String) = Text(connectionType)

@Composable
internal fun MdnsHeadline(mdns: MdnsServiceInfo) = Text(mdns.name)

@Composable
internal fun MdnsSupporting(mdns: MdnsServiceInfo) = Text("${mdns.ipAddress ?: mdns.host}:${mdns.port}")

@Composable
internal fun HostLabel() = Text("Host")

@Composable
internal fun PortLabel() = Text("Port")

@Composable
internal fun AddNodeConnectLabel() = Text("Connect")

/** A nameless device is shown by its address, and then gets no supporting line. */
@Composable
internal fun BleHeadline(device: BleDiscoveredDevice) = Text(device.name ?: device.address)

@Composable
internal fun BleSupporting(device: BleDiscoveredDevice) = Text("${device.address} · ${device.rssi} dBm")

@Composable
internal fun UsbBaudLabel() = Text("Baud rate")

@Composable
internal fun UsbBaudSupporting() = Text("9600 for most TNCs; used when a device is picked")

@Composable
internal fun UsbRefreshLabel() = Text("Refresh")
