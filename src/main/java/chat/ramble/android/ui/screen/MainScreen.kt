/*
 * Lays out the home screen as a navigation rail beside one selected pane (network home, direct
 * messages, contacts or nodes), and hosts the add-contact sheet, the add-network sheet and the
 * new-network dialog over it. The selected pane is owned by the caller: the screen renders the
 * pane it is given and reports choices only through onSelectPane. Sheet and dialog visibility live
 * in local remembered state. The Scaffold insets are split so each pane takes the top inset and
 * its scrolling content the bottom inset. paneSurface and PaneTitle give every pane the same
 * rounded, bordered surface and header row.
 */
package chat.ramble.android.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.component.AddContactSheet
import chat.ramble.android.ui.component.AddNetworkSheet
import chat.ramble.android.ui.component.DmListPanel
import chat.ramble.android.ui.component.NetworkHomeContent
import chat.ramble.android.ui.component.NetworkRail
import chat.ramble.domain.model.ContactCategory
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.viewmodel.ContactListViewModel
import chat.ramble.viewmodel.NetworkHomeViewModel
import kotlinx.coroutines.flow.map
import org.koin.compose.koinInject
import org.koin.core.qualifier.named

/**
 * Used both for the clip shape and for the border path in paneSurface, so the stroke follows the
 * clipped corner only while the two use this same value.
 */
private val PANE_CORNER = 16.dp
private val PANE_BORDER = 1.dp

@Composable
fun MainScreen(
    pane: HomePane,
    onSelectPane: (HomePane) -> Unit,
    onNavigateToChat: (String) -> Unit,
    onNavigateToDm: (String) -> Unit,
    onNavigateToAddNode: (presetName: String?, protocol: NodeProtocol?) -> Unit,
    onNavigateToMultiNode: (presetName: String, mode: String) -> Unit = { _, _ -> },
    onNavigateToNodeSettings: (nodeId: String) -> Unit,
    onNavigateToSettings: () -> Unit,
    onOpenNodes: () -> Unit,
    onNavigateToNodeDetail: (deviceId: String) -> Unit,
    onNavigateToNetworkMap: () -> Unit,
    onNavigateToIdentities: (presetName: String, protocol: NodeProtocol) -> Unit,
    onNavigateToContactDetail: (contactId: String) -> Unit,
    onNavigateToNetworks: (NodeProtocol) -> Unit,
    onNavigateToNetworkChannels: (presetName: String) -> Unit,
    onNavigateToUnknownRepeater: (UnknownRepeaterRef) -> Unit = {},
    openChannelId: String? = null,
) {
    // homeVm is used only to select a network from the rail, and contactListVm only to learn
    // whether any DM conversation exists.
    val homeVm = koinInject<NetworkHomeViewModel>()
    val contactListVm = koinInject<ContactListViewModel>()
    var showAddNetwork by remember { mutableStateOf(false) }
    var showAddContact by remember { mutableStateOf(false) }
    // A non-null value shows NewNetworkDialog for that protocol. It is set from AddNetworkSheet
    // and cleared when the dialog is dismissed.
    var definingNetwork by remember { mutableStateOf<NodeProtocol?>(null) }
    // Edit (selection) mode of the DM pane list; reset whenever the pane changes.
    var dmEditing by remember(pane) { mutableStateOf(false) }

    // Leave edit mode once there are no DM conversations left.
    val hasDms by contactListVm.dmContacts.map { it.isNotEmpty() }
        .collectAsStateWithLifecycle(initialValue = false)
    // Keyed on hasDms, so it reruns whenever the DM list turns empty or non-empty. If the last DM
    // is removed while editing, dmEditing drops back to false. The initial false value only resets
    // a flag that already starts false.
    LaunchedEffect(hasDms) { if (!hasDms) dmEditing = false }

    // From any pane other than NETWORK, back returns to the NETWORK pane.
    BackHandler(enabled = pane != HomePane.NETWORK) {
        // Disabled on the NETWORK pane, so back there falls through to whatever outer handler
        // exists instead of being consumed here.
        onSelectPane(HomePane.NETWORK)
    }

    // The Scaffold padding is never applied as a whole. The rail gets all of it, and each pane
    // gets the top part as padding and the bottom part as list content padding.
    Scaffold { padding ->
        // Rail on the left, the selected pane filling the rest of the row; the
        // pane takes the top inset and its content the bottom inset.
        Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) lets the row fill the column's height. The surfaceContainerLow background
        // shows behind the rail and outside each pane's rounded corner.
        Row(modifier = Modifier.fillMaxWidth().weight(1f).background(MaterialTheme.colorScheme.surfaceContainerLow)) {
            // Gives the selected pane all the width the rail leaves over.
            val detailModifier = Modifier.weight(1f)
            // Picking a network first selects it in homeVm, then switches to NETWORK. onOpenNodes
            // fires only when arriving from another pane, so tapping Nodes again while on NODES
            // does not trigger it twice.
            NetworkRail(
                selected = pane,
                onSelectNetwork = { name ->
                    homeVm.selectNetwork(name)
                    onSelectPane(HomePane.NETWORK)
                },
                onOpenNetwork = onNavigateToDm,
                onOpenFullNetworks = { showAddNetwork = true },
                onSelectDms = { onSelectPane(HomePane.DMS) },
                onSelectContacts = { onSelectPane(HomePane.CONTACTS) },
                onSelectNodes = {
                    if (pane != HomePane.NODES) onOpenNodes()
                    onSelectPane(HomePane.NODES)
                },
                onOpenSettings = onNavigateToSettings,
                modifier = Modifier.fillMaxHeight(),
                padding = padding,
            )
            // Each branch applies the same top padding and paneSurface, so the pane's outline
            // stays in the same place when switching.
            when (pane) {
                // openChannelId is forwarded only to this pane. The other panes never see it.
                HomePane.NETWORK -> NetworkHomeContent(
                    onNavigateToChat = onNavigateToChat,
                    onNavigateToRig = onNavigateToNodeSettings,
                    onNavigateToScan = onNavigateToAddNode,
                    onNavigateToMulti = onNavigateToMultiNode,
                    onNavigateToIdentities = onNavigateToIdentities,
                    onNavigateToChannels = onNavigateToNetworkChannels,
                    onNavigateToContact = onNavigateToContactDetail,
                    onNavigateToDm = onNavigateToDm,
                    onNavigateToUnknownRepeater = onNavigateToUnknownRepeater,
                    contentPadding = PaddingValues(bottom = padding.calculateBottomPadding()),
                    openChannelId = openChannelId,
                    modifier = detailModifier.fillMaxHeight().padding(top = padding.calculateTopPadding())
                        .paneSurface(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.outlineVariant),
                )
                // Column stacking the header, a divider and the DM list.
                HomePane.DMS -> Column(
                    modifier = detailModifier.fillMaxHeight().padding(top = padding.calculateTopPadding())
                        .paneSurface(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    // Edit/Done toggles the list's edit mode; hidden while there is no DM to edit.
                    PaneTitle(
                        "Direct Messages",
                        trailing = {
                            if (hasDms) {
                                // The button is drawn only while hasDms is true. Together with the
                                // effect above, this means edit mode can only be on while DMs
                                // exist.
                                TextButton(onClick = { dmEditing = !dmEditing }) {
                                    Text(if (dmEditing) "Done" else "Edit")
                                }
                            }
                        },
                    )
                    HorizontalDivider()
                    // selectionMode follows dmEditing. Because dmEditing is remembered with pane
                    // as its key, the list leaves selection mode whenever another pane is shown.
                    DmListPanel(
                        onOpenChat = onNavigateToDm,
                        selectionMode = dmEditing,
                        contentPadding = PaddingValues(bottom = padding.calculateBottomPadding()),
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                HomePane.CONTACTS -> Column(
                    modifier = detailModifier.fillMaxHeight().padding(top = padding.calculateTopPadding())
                        .paneSurface(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    // The add button opens AddContactSheet. The Nodes header below opens the same
                    // sheet.
                    PaneTitle("Contacts", onAction = { showAddContact = true }, trailing = {
                        NetworkFilterMenu(koinInject(named("contactsTab")))
                        BroadcastPaddleAction()
                    })
                    HorizontalDivider()
                    ContactsPane(
                        onNavigateToContactDetail = onNavigateToContactDetail,
                        contentPadding = PaddingValues(bottom = padding.calculateBottomPadding()),
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                HomePane.NODES -> Column(
                    modifier = detailModifier.fillMaxHeight().padding(top = padding.calculateTopPadding())
                        .paneSurface(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    // Same add action as Contacts. Only the icon's content description differs,
                    // and PaneTitle picks it from the "Nodes" title text.
                    PaneTitle("Nodes", onAction = { showAddContact = true }, trailing = { BroadcastPaddleAction() })
                    HorizontalDivider()
                    NodesPane(
                        onNavigateToContactDetail = onNavigateToNodeDetail,
                        onClick = onNavigateToNetworkMap,
                        values = PaddingValues(bottom = padding.calculateBottomPadding()),
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
        }

        // Drawn inside the Scaffold content after the column, so the sheet appears above the
        // panes. On creation the sheet closes first. INFRASTRUCTURE contacts then open node
        // detail, and every other category opens contact detail.
        if (showAddContact) {
            AddContactSheet(
                onDismiss = { showAddContact = false },
                onCreated = { contact ->
                    showAddContact = false
                    if (contact.category == ContactCategory.INFRASTRUCTURE) {
                        onNavigateToNodeDetail(contact.id)
                    } else {
                        onNavigateToContactDetail(contact.id)
                    }
                },
            )
        }

        // Every action closes the sheet before acting. Scan navigates with no preset name and no
        // protocol. Define and quick setup hand off to NewNetworkDialog through definingNetwork,
        // with quick setup fixed to MESHTASTIC.
        if (showAddNetwork) {
            AddNetworkSheet(
                onScanNetwork = {
                    showAddNetwork = false
                    onNavigateToAddNode(null, null)
                },
                onDefineNetwork = { protocol ->
                    showAddNetwork = false
                    definingNetwork = protocol
                },
                onQuickSetup = {
                    showAddNetwork = false
                    definingNetwork = NodeProtocol.MESHTASTIC
                },
                onDismiss = { showAddNetwork = false },
            )
        }

        // The dialog's only callback is onDismiss, which clears the state and so removes the
        // dialog.
        definingNetwork?.let { protocol ->
            NewNetworkDialog(protocol = protocol, onDismiss = { definingNetwork = null })
        }
    }
}

/**
 * Pane background clipped to a rounded top-start corner, with a border stroked
 * up the left edge, around the rounded corner and along the top edge.
 */
private fun Modifier.paneSurface(color: Color, borderColor: Color): Modifier =
    clip(RoundedCornerShape(topStart = PANE_CORNER))
        .background(color)
        .drawWithContent {
            // The content is drawn first so the border line sits on top of it.
            drawContent()
            val strokePx = PANE_BORDER.toPx()
            // A stroke is centred on its path, so insetting by half the width keeps the whole line
            // inside the clipped area. For example, 1dp at density 3 gives strokePx 3 and half
            // 1.5.
            val half = strokePx / 2f
            val corner = PANE_CORNER.toPx()
            drawPath(
                path = Path().apply {
                    // Example at density 3, where corner is 48px: the path runs up from (1.5,
                    // height) to (1.5, 48), curves through control point (1.5, 1.5) to (48, 1.5),
                    // then runs along the top to (width, 1.5). The right and bottom edges get no
                    // border.
                    moveTo(half, size.height)
                    lineTo(half, corner)
                    quadraticTo(half, half, corner, half)
                    lineTo(size.width, half)
                },
                color = borderColor,
                style = Stroke(width = strokePx),
            )
        }

/**
 * Pane header: the title, an optional add button next to it, and optional
 * trailing content pushed to the end of the row.
 */
@Composable
private fun PaneTitle(
    title: String,
    onAction: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // heightIn(min = 48.dp) keeps headers the same height whether or not an icon button is
    // present.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // The add button appears only when onAction is given. The DM header passes none, so it
        // shows no add button.
        if (onAction != null) {
            IconButton(onClick = onAction) {
                // The content description is chosen by comparing the title to "Nodes". Renaming
                // that title changes the spoken label to "Add contact".
                Icon(
                    Icons.Outlined.AddCircleOutline,
                    contentDescription = if (title == "Nodes") "Add node" else "Add contact",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // The weighted spacer pushes trailing content to the row's end, and still fills the space
        // when trailing is null.
        Spacer(Modifier.weight(1f))
        trailing?.invoke()
    }
}
