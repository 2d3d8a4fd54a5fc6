/*
 * Renders a bottom sheet where the user picks which node carries a network's live connection, with
 * optional multi-node offers and other nearby nodes listed below. NodePickerSheet reads connection
 * slots and nearby BLE scan results from NodeListViewModel. It reads multi-node offers from
 * MultiNodeViewModel, gated by SettingsViewModel's experimental flag. For each node it computes a
 * NodeReachability and passes it to NodePickerRow, which turns the slot's ConnectionState and that
 * reachability into a status label and colour, dims out-of-range rows and shows actions only on
 * the selected row. The sheet holds one shared menu state, and DisposableEffects stop the scans
 * when it leaves composition.
 */
package chat.ramble.android.ui.component

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.multinode.MultiNodeOffer
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.NodeReachability
import chat.ramble.domain.model.deviceTag
import chat.ramble.domain.model.otherNodeCandidates
import chat.ramble.domain.model.pickerLabel
import chat.ramble.viewmodel.MultiNodeViewModel
import chat.ramble.viewmodel.NodeListViewModel
import chat.ramble.viewmodel.SettingsViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.koin.compose.koinInject

// Sheet listing the network's nodes. Activating a different node moves the
// live connection to the picked node.
//
// Below the own-node list we optionally render an "Other nodes" section
// (gated by `showOtherNodes`) with candidates that aren't already connected
// as one of this network's nodes. Tapping one hands off to
// `onSelectOtherNode`.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NodePickerSheet(
    networkProtocol: NodeProtocol,
    showOtherNodes: Boolean,
    nodes: List<Node>,
    otherNodes: List<Node>,
    activeNodeId: String?,
    onSelectNode: (String) -> Unit,
    onSelectOtherNode: (String) -> Unit,
    onConfigureNode: (String) -> Unit,
    onAddNode: () -> Unit,
    onDismiss: () -> Unit,
    networkId: String? = null,
    onOpenMultiNode: (String) -> Unit = {},
) {
    // Nearby radios power both the per-node live RSSI and the "Other nodes"
    // section.
    val nodeListVm = koinInject<NodeListViewModel>()
    // Slots are matched to rows by node id. They drive the connected-id set, each row's status,
    // live RSSI and battery, and whether the per-row action buttons and overflow menu appear.
    val slots by nodeListVm.slots.collectAsStateWithLifecycle()
    // Nearby radios are matched by address to give an own node its scan RSSI. Together with the
    // scanning flag below, they also feed the "Other nodes" candidate filter.
    val nearbyBle by nodeListVm.nearbyBle.collectAsStateWithLifecycle()
    val nearbyScanning by nodeListVm.nearbyScanning.collectAsStateWithLifecycle()

    // Node whose overflow menu is currently open.
    var nodeToRemove by remember { mutableStateOf<Node?>(null) }

    // Multi-node offers are only observed when the network is known and
    // experimental features are enabled.
    val multiNodeVm = koinInject<MultiNodeViewModel>()
    // Keyed on the view-model instance, this effect does no work on entry. It only calls stopScan
    // when the sheet leaves composition or the injected instance changes.
    DisposableEffect(multiNodeVm) {
        onDispose { multiNodeVm.stopDiscovery() }
    }
    val settingsVm = koinInject<SettingsViewModel>()
    // Read as state because it is a key of the remember below, so toggling the setting rebuilds
    // the offers flow while the sheet is open.
    val experimentalEnabled by settingsVm.experimentalFeaturesEnabled.collectAsStateWithLifecycle()
    // Keying on networkId and the experimental flag keeps the same flow across recompositions.
    // Changing either key swaps in a new flow, which the collector below then starts collecting.
    val offersFlow: Flow<List<MultiNodeOffer>> = remember(networkId, experimentalEnabled) {
        val id = networkId
        if (id != null && experimentalEnabled) {
            multiNodeVm.observeOffers(id)
        } else flowOf(emptyList())
    }
    // An empty initial value keeps the Multi-nodes section hidden until the first emission
    // arrives.
    val multiNodeOffers by offersFlow.collectAsStateWithLifecycle(initialValue = emptyList())

    // Runs the nearby scan while the picker is showing.
    DisposableEffect(networkProtocol) {
        // Keyed on the protocol, so a protocol change runs onDispose (stopping the old scan) and
        // then starts a new scan for the new protocol.
        nodeListVm.startNearbyScan(networkProtocol)
        onDispose { nodeListVm.stopNearbyScan() }
    }

    // Only slots that report isConnected and carry a node count. For example, slots A connected, B
    // connecting and C connected with a null node give {A}. This set is passed so candidates
    // already connected are left out of "Other nodes".
    val connectedIds = slots.filter { it.isConnected }.mapNotNull { it.node?.id }.toSet()
    // When the section is turned off, candidates are not computed. The empty list then hides the
    // whole section below.
    val otherCandidates = if (showOtherNodes) {
        otherNodeCandidates(
            otherNodes,
            networkProtocol,
            connectedIds,
            nearbyBle,
            nearbyScanning,
        )
    } else emptyList()

    // Every dismissal is routed to onDismiss. The sheet does not track its own visibility, so the
    // caller must remove it from composition.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            Text("Connect via node", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "Switching moves this network's live connection to the selected node.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Only the own-node list is reported as empty. The Multi-nodes and Other nodes
            // sections and the Add node button can still appear below this message.
            if (nodes.isEmpty()) {
                Text(
                    "No nodes on this network yet.",
                    modifier = Modifier.padding(vertical = 12.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Scroll the list region (own nodes + Multi-nodes + Other nodes)
            // when the content is taller than the sheet — the title above and
            // the Add-node button below stay pinned outside the scroller.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Each own node looks up its slot with a linear scan by id. The slot is null when
                // the node has no slot, and the row then falls back to reachability for its
                // status.
                nodes.forEach { node ->
                    val slot = slots.firstOrNull { it.node?.id == node.id }
                    // Per-node live RSSI + out-of-range graying. Own nodes are
                    // matched against nearby radios by BLE deviceAddress.
                    val devAddr = (node.connectionParams as? ConnectionParams.Ble)?.deviceAddress
                    // The inputs are connection type, whether the slot is connected, the slot's
                    // live RSSI, whether a scan is running, and the scan RSSI for the matching
                    // address. The row reads outOfRange, rssi and quality from the result.
                    val reachability = NodeReachability.of(
                        node.connectionType,
                        slot?.isConnected == true,
                        slot?.bleRssi,
                        nearbyScanning,
                        nearbyBle.firstOrNull { it.address == devAddr }?.rssi,
                    )

                    // A row is selected only when its id equals activeNodeId, so a null id selects
                    // none. Reconnect, disconnect and remove go straight to the view model; select
                    // and configure go to the caller. The menu toggle means tapping ⋮ on A opens
                    // A, tapping A again closes it, and tapping B while A is open moves the menu
                    // to B.
                    NodePickerRow(
                        node = node,
                        slot = slot,
                        reachability = reachability,
                        selected = node.id == activeNodeId,
                        onClick = { onSelectNode(node.id) },
                        onReconnect = { nodeListVm.reconnect(node.id) },
                        onDisconnect = { nodeListVm.disconnect(node.id) },
                        onConfigure = { onConfigureNode(node.id) },
                        // Clicking toggles this node's menu.
                        onOpenMenu = {
                            nodeToRemove = if (nodeToRemove?.id == node.id) null else node
                        },
                        menuExpanded = nodeToRemove?.id == node.id,
                        onDismissMenu = { nodeToRemove = null },
                        onRemove = {
                            nodeListVm.removeNode(node.id)
                            nodeToRemove = null
                        },
                    )
                }

                // Multi-nodes: empty unless offers are being observed.
                if (multiNodeOffers.isNotEmpty()) {
                    // Spacer, divider and spacer set this section apart from the rows above, the
                    // same way the Other nodes section is set apart.
                    Spacer(modifier = Modifier.height(8.dp))
                    HorizontalDivider()
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Multi-nodes",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Each offer row shows the device's name and model plus its connected count.
                    // The leading hub icon is decorative, having no content description.
                    multiNodeOffers.forEach { offer ->
                        ListItem(
                            headlineContent = {
                                Text(text = "${offer.device.name} · ${offer.device.hwModel}")
                            },
                            supportingContent = {
                                Text(text = "${offer.device.slots.size} connected")
                            },
                            leadingContent = {
                                Icon(
                                    Icons.Filled.Hub,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                )
                            },
                            modifier = Modifier.clickable {
                                // Only the device id is handed on. With the default
                                // onOpenMultiNode a tap does nothing.
                                onOpenMultiNode(offer.device.deviceId)
                            },
                        )
                    }
                }

                // Other nodes (opt-in).
                if (otherCandidates.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    HorizontalDivider()
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Other nodes",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        "In range but on another network. Moving one rewrites its radio settings.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Candidates use the same slot lookup and address-based reachability as own
                    // nodes, so they also show RSSI and out-of-range dimming.
                    otherCandidates.forEach { node ->
                        val slot = slots.firstOrNull { it.node?.id == node.id }
                        val devAddr = (node.connectionParams as? ConnectionParams.Ble)?.deviceAddress
                        val reachability = NodeReachability.of(
                            node.connectionType,
                            slot?.isConnected == true,
                            slot?.bleRssi,
                            nearbyScanning,
                            nearbyBle.firstOrNull { it.address == devAddr }?.rssi,
                        )
                        // The subtitle reads "on <label>" when the node has a network with a
                        // display label. When either is null it reads "Not on a network".
                        val where = node.network?.displayLabel?.let { "on $it" } ?: "Not on a network"
                        // No onOpenMenu is passed, so these rows never show the overflow menu.
                        // Because selected is always false, the selected-only action buttons never
                        // appear either.
                        NodePickerRow(
                            node = node,
                            slot = slot,
                            reachability = reachability,
                            subtitle = where,
                            // Not selectable as the live transport — tapping
                            // routes to `onSelectOtherNode` instead.
                            selected = false,
                            showRadio = false,
                            onClick = { onSelectOtherNode(node.id) },
                            // No connection management for nodes we don't own.
                            onReconnect = {},
                            onDisconnect = {},
                            onConfigure = {},
                        )
                    }
                }
            }

            // This sits outside the weighted scroller, so the divider and Add node button stay
            // visible however long the list grows.
            Spacer(modifier = Modifier.height(8.dp))
            HorizontalDivider()
            // Bottom-pinned action, always visible.
            TextButton(
                onClick = onAddNode,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The icon is decorative; the button's text carries its meaning.
                Icon(Icons.Default.Add, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Add node")
            }
        }
    }
}

// One node row with status line and extra controls when selected.
@Composable
private fun NodePickerRow(
    node: Node,
    slot: ConnectionSlot?,
    reachability: NodeReachability,
    selected: Boolean,
    onClick: () -> Unit,
    onReconnect: () -> Unit,
    onDisconnect: () -> Unit,
    onConfigure: () -> Unit,
    onOpenMenu: (() -> Unit)? = null,
    menuExpanded: Boolean = false,
    onDismissMenu: () -> Unit = {},
    onRemove: () -> Unit = {},
    /** Show the leading selection radio. `false` for "Other nodes" rows — those
     *  aren't part of this network's connection set, so a selected/unselected
     *  radio would be misleading; we keep a spacer instead to preserve column
     *  alignment. */
    showRadio: Boolean = true,
    subtitle: String? = null,
) {
    // State is null when the node has no slot. In that case every branch below that tests state
    // fails and the label comes from reachability alone.
    val state = slot?.state
    // Branch order matters: connection-state branches come before reachability, so a connected or
    // erroring slot keeps its label even when reachability says out of range. Connected is green,
    // in-flight states are orange, errors use the theme error colour, and the rest are dimmed
    // onSurface.
    val (statusLabel, statusColor) = when {
        state is ConnectionState.Connected -> {
            // Extras follow a fixed order. Syncing with -67 reads "Connected · syncing · -67 dBm";
            // with neither it reads just "Connected".
            val extras = buildList {
                if (slot?.isSyncing == true) add("syncing")
                // This is the slot's live link RSSI, not the scan RSSI that the reachability
                // branch below uses.
                slot?.bleRssi?.let { add("$it dBm") }
            }
            val suffix = if (extras.isEmpty()) "" else " · ${extras.joinToString(" · ")}"
            "Connected$suffix" to Color(0xFF4CAF50)
        }
        // Connecting and Reconnecting share a colour but keep distinct labels.
        state is ConnectionState.Connecting -> "Connecting…" to Color(0xFFFF9800)
        state is ConnectionState.Reconnecting -> "Reconnecting…" to Color(0xFFFF9800)
        // requiresRepair only changes the text. Both error labels use the same error colour.
        state is ConnectionState.Error -> (
            if (state.requiresRepair) "Needs re-pairing" else "Error"
            ) to MaterialTheme.colorScheme.error
        // Tested before the RSSI branch, so a disconnected row that is out of range reads "Not
        // detected" even if reachability also carries an RSSI.
        reachability.outOfRange -> "Not detected" to MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
        // A disconnected node seen by the scan shows, for example, "In range · -80 dBm", in the
        // same dim colour as "Disconnected".
        reachability.rssi != null -> "In range · ${reachability.rssi} dBm" to MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
        else -> "Disconnected" to MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
    }

    // Out-of-range rows stay visible but can't be selected.
    val enabled = !reachability.outOfRange

    // With enabled false, the row click is turned off, so out-of-range rows ignore taps while
    // still being drawn.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Whole row participates in the out-of-range graying.
        val dim = Modifier.alpha(if (enabled) 1f else 0.45f)
        // The radio shares the row's onClick and enabled flag, so tapping the radio or the row
        // does the same thing.
        if (showRadio) {
            RadioButton(
                selected = selected,
                onClick = onClick,
                modifier = dim,
                enabled = enabled,
            )
        } else {
            Spacer(modifier = Modifier.size(48.dp))
        }
        // Identity column: name row, optional subtitle, then the stats row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp)
                .then(dim),
        ) {
            // Name row: the node label plus, as quiet monospace metadata,
            // the device tag.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The label is the flexible part of the name row. Weight with fill=false lets it
                // shrink and ellipsize so the device tag keeps its width.
                Text(
                    node.pickerLabel,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // deviceTag may return null, and then the name row holds only the label.
                node.deviceTag()?.let { tag ->
                    Text(
                        tag,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
            // In this file only Other nodes rows pass a subtitle. Own-node rows go straight from
            // the name row to the stats row.
            subtitle?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Stats row: connection-type icon · status text · battery, in that
            // reading order.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Connection-type glyph, tinted by the connection-quality color.
                ConnectionTypeIcon(
                    type = node.connectionType,
                    color = connectionQualityColor(
                        reachability.quality,
                        MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
                // Ellipsis is the fallback for the long "Connected · syncing …
                // dBm" state.
                Text(
                    statusLabel,
                    color = statusColor,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Battery indicator, omitted entirely when no battery level
                // is known.
                slot?.batteryLevel?.let { level ->
                    BatteryIcon(
                        level = level,
                        modifier = Modifier.size(width = 16.dp, height = 8.dp),
                    )
                }
            }
        }
        // Action buttons appear only on the selected row, so at most one row shows them and Other
        // nodes rows never do.
        if (selected) {
            // Disconnect only for nodes in-flight or connected.
            if (state?.isActive == true) {
                // isActive true means connected or in flight, per the comment above. A
                // disconnected or errored selected row therefore offers only retry and settings.
                IconButton(
                    onClick = onDisconnect,
                    content = { RambleIcon(RambleIcon.StatusDisconnect, size = 18.dp) },
                )
            }
            // Reconnect is always offered on the selected row, whatever the connection state,
            // including while connected.
            IconButton(
                onClick = onReconnect,
                content = { RambleIcon(RambleIcon.ActionRetry, size = 18.dp) },
            )
            // This only calls onConfigure; navigation to the node's settings is left to the
            // caller.
            IconButton(
                onClick = onConfigure,
                content = { RambleIcon(RambleIcon.ActionSettings, size = 18.dp) },
            )
        }
        // Trailing overflow (⋮) with a remove action, hidden while the slot
        // is active.
        if (onOpenMenu != null && (state == null || !state.isActive)) {
            // The Box anchors the DropdownMenu to the icon button so the menu opens at the ⋮
            // position.
            Box(contentAlignment = Alignment.TopStart) {
                // The glyph mirrors the open state: Close while this row's menu is expanded,
                // MoreVert otherwise. Tapping either calls the toggling onOpenMenu.
                IconButton(
                    onClick = onOpenMenu,
                    content = {
                        Icon(
                            if (menuExpanded) Icons.Default.Close else Icons.Default.MoreVert,
                            contentDescription = null,
                        )
                    },
                )
                // Expansion is driven entirely by menuExpanded from the sheet. Dismissing outside
                // calls onDismissMenu, which clears the shared menu state.
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = onDismissMenu,
                ) {
                    // onRemove both removes the node and closes the menu, so the removed row
                    // leaves no open menu behind.
                    DropdownMenuItem(
                        text = { Text("Remove") },
                        onClick = onRemove,
                    )
                }
            }
        }
    }
}
