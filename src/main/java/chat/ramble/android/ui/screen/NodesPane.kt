/*
 * Renders the infrastructure tab as a header row, a body that is either a map or a scrolling list
 * of contacts, and a floating search bar. Contact data, filters, view mode and map viewport come
 * from objects injected through Koin. The pane reads them as lifecycle-aware state and writes user
 * changes back through the tab state's setters, so no filter value is kept in composition. Route
 * and connect prompts arrive as flow emissions and are held in local state. A dialog shows each
 * prompt until it is confirmed or dismissed, and either action clears the state back to null.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import chat.ramble.android.ui.component.ConnectPromptDialog
import chat.ramble.android.ui.component.ContactMapView
import chat.ramble.android.ui.component.ContactRow
import chat.ramble.android.ui.component.ContactRoutePickerDialog
import chat.ramble.domain.model.HintStyle
import chat.ramble.domain.model.HintTarget
import chat.ramble.domain.model.NetworkColors
import chat.ramble.domain.model.Node
import chat.ramble.domain.preferences.AffordanceHints
import chat.ramble.viewmodel.ConnectPrompt
import chat.ramble.viewmodel.ContactListViewModel
import chat.ramble.viewmodel.ContactRoutePrompt
import chat.ramble.viewmodel.ContactsTabUiState
import chat.ramble.viewmodel.NetworkViewMode
import chat.ramble.viewmodel.NodeListViewModel
import chat.ramble.viewmodel.searchContacts

import org.koin.compose.koinInject
import org.koin.core.qualifier.named

/**
 * Hosts the whole tab. The onClick parameter is wired only to the fullscreen button, which appears
 * in map mode. The values bottom padding is applied both to the list's trailing space and to the
 * search bar's offset, so both stay clear of whatever the caller reserves at the bottom.
 */
@Composable
fun NodesPane(
    onNavigateToContactDetail: (String) -> Unit,
    onClick: () -> Unit = {},
    values: PaddingValues = PaddingValues(0.dp),
    modifier: Modifier = Modifier,
) {
    val contactListViewModel = koinInject<ContactListViewModel>()
    val nodeListViewModel = koinInject<NodeListViewModel>()
    // The named qualifier picks the ContactsTabUiState instance bound as infrastructureTab.
    // Filters, viewport and view mode set here are stored in that instance and read back from it.
    val tabState = koinInject<ContactsTabUiState>(
        qualifier = named("infrastructureTab"),
    )
    // This is the base contact list for both the map and the list. Network and search filtering
    // are applied below.
    val infraFavopriteContacts by tabState.filteredContacts.collectAsStateWithLifecycle()
    val infraSecondaryContacts by tabState.mapSecondaryContacts.collectAsStateWithLifecycle()
    val viewport by tabState.mapViewport.collectAsStateWithLifecycle()
    val sortOrder by tabState.sortOrder.collectAsStateWithLifecycle()
    val favoriteOnly by tabState.favoriteOnly.collectAsStateWithLifecycle()
    val directOnly by tabState.directOnly.collectAsStateWithLifecycle()
    val searchText by tabState.searchText.collectAsStateWithLifecycle()
    val selectedNetworkId by tabState.selectedNetworkId.collectAsStateWithLifecycle()
    val showContactsOnMap by tabState.showContactsOnMap.collectAsStateWithLifecycle()
    val viewMode by tabState.viewMode.collectAsStateWithLifecycle()
    val slots by nodeListViewModel.slots.collectAsStateWithLifecycle()
    val readyNodeIds by contactListViewModel.readyNodeIds.collectAsStateWithLifecycle()
    // The values come from latestBatteryByContact. List rows receive one entry as their battery
    // argument, and the map receives the whole map.
    val lastSeenByContactId by contactListViewModel.latestBatteryByContact.collectAsStateWithLifecycle()
    val viaNodeIdByContact by contactListViewModel.viaNodeIdByContactId.collectAsStateWithLifecycle()
    val networkIdsByContactId by contactListViewModel.networkIdsByContactId.collectAsStateWithLifecycle()
    val freshestPresenceByContactId by contactListViewModel.freshestPresenceByContactId.collectAsStateWithLifecycle()
    val backboneIds by contactListViewModel.backboneContactIds.collectAsStateWithLifecycle()
    val pathHopsByContact by contactListViewModel.pathHopsByContactId.collectAsStateWithLifecycle()

    // Derived collections recompute only when a slice changes — not on every
    // unrelated state update (selection, search focus, etc.).
    val networkFiltered = remember(infraFavopriteContacts, selectedNetworkId, networkIdsByContactId, searchText) {
        val byNetwork = if (selectedNetworkId == null) {
            infraFavopriteContacts
        } else {
            infraFavopriteContacts.filter { networkIdsByContactId[it.id]?.contains(selectedNetworkId) == true }
        }
        searchContacts(byNetwork, searchText)
    }
    // The same filtered and searched list feeds the map markers, the list rows and the
    // visible-count report.
    val mapSearchedContacts = networkFiltered
    // Secondary map contacts get the network filter but never the search text. The search text is
    // neither a remember key nor applied here, so typing does not hide these markers.
    val networkFilteredSecondary = remember(infraSecondaryContacts, selectedNetworkId, networkIdsByContactId) {
        if (selectedNetworkId == null) {
            infraSecondaryContacts
        } else {
            infraSecondaryContacts.filter { networkIdsByContactId[it.id]?.contains(selectedNetworkId) == true }
        }
    }

    // A null value hides the matching dialog. A non-null value is passed to the dialog and stays
    // until confirm or dismiss resets it.
    var routePrompt by remember { mutableStateOf<ContactRoutePrompt?>(null) }
    var connectPrompt by remember { mutableStateOf<ConnectPrompt?>(null) }

    // Keyed on Unit, so collection starts once and runs for as long as this composable is in the
    // composition. Each emission replaces the current prompt, so a newer prompt overwrites one the
    // user has not answered yet.
    LaunchedEffect(Unit) {
        contactListViewModel.routePromptRequired.collect { prompt ->
            routePrompt = prompt
        }
    }

    LaunchedEffect(Unit) {
        contactListViewModel.connectPromptRequired.collect { prompt ->
            connectPrompt = prompt
        }
    }
    // Scrolling the infrastructure list clears focus, dismissing the soft keyboard.
    val focusManager = LocalFocusManager.current
    // Remembered per focusManager so the same connection object survives recomposition.
    // onPreScroll returns Offset.Zero, so it consumes nothing and the list still scrolls normally.
    // Only a non-zero vertical delta clears focus, so horizontal movement leaves the keyboard up.
    val keyboardDismissOnDrag = remember(focusManager) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (available.y != 0f) {
                    focusManager.clearFocus()
                }
                return Offset.Zero
            }
        }
    }
    // A hint style of FILLED makes the header toggles show a text label next to their icon. Any
    // other style leaves them icon-only.
    val affordanceHints = koinInject<AffordanceHints>()
    val mapContactsHint by affordanceHints.mapContacts.collectAsStateWithLifecycle()
    val directsHint by affordanceHints.directs.collectAsStateWithLifecycle()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // List | Map segmented toggle, sort or contacts-on-map toggle, and Directs
        // pinned to the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selecting a segment writes the mode to tabState. The mode flows back through
            // viewMode, which swaps both this header slot and the body.
            ViewModeSegmentedToggle(
                viewMode = viewMode,
                onSelect = { tabState.setViewMode(it) },
            )
            // The sort toggle only applies to the list; in MAP mode the
            // contacts overlay toggle takes its slot.
            if (viewMode == NetworkViewMode.MAP) {
                // The use is recorded before the overlay flips. The hint state and the overlay
                // state are separate flows, so either may change the next recomposition
                // independently.
                ContactsToggleButton(
                    active = showContactsOnMap,
                    label = if (mapContactsHint == HintStyle.FILLED) "Contacts" else null,
                    onClick = {
                        affordanceHints.recordUse(HintTarget.MAP_CONTACTS)
                        tabState.setShowContactsOnMap(!showContactsOnMap)
                    },
                )
            } else {
                // The setter is passed as a function reference, so the toggle writes the new order
                // straight to tabState.
                SortToggleButton(
                    sortOrder,
                    tabState::setSortOrder,
                )
            }
            // This weighted spacer takes all leftover width, which pins the Directs toggle to the
            // row's right edge.
            Spacer(Modifier.weight(1f))
            // The positional arguments are the current direct-only flag, the optional label, and a
            // click handler. The handler records the hint use and then stores the negated flag.
            DirectToggleButton(
                directOnly,
                if (directsHint == HintStyle.FILLED) "Directs" else null,
                {
                    affordanceHints.recordUse(HintTarget.DIRECTS)
                    tabState.setDirectOnly(!directOnly)
                },
            )
        }

        // Keyed on the size only. The count is pushed to tabState when the number of shown
        // contacts changes, but not when contents change at the same size.
        LaunchedEffect(mapSearchedContacts.size) {
            tabState.setVisibleCount(mapSearchedContacts.size)
        }

        val searchQuery = searchText

        // This is the caller's bottom inset plus a fixed 72.dp. For example, a 48.dp inset gives
        // the list 120.dp of trailing space, while the search bar is offset by the 48.dp inset
        // alone.
        val listBottomPadding = values.calculateBottomPadding() + 72.dp
        // weight(1f) makes this box take the column height left below the header. Its children
        // overlap, so later children draw above earlier ones.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            when (viewMode) {
                NetworkViewMode.MAP -> {
                    // Colors are keyed by node id. Slots with a null node are skipped, and if two
                    // slots share an id, associate keeps the later one.
                    val nodeColorById = remember(slots) {
                        slots
                            .mapNotNull { it.node }
                            .associate { it.id to NetworkColors.resolve(it) }
                    }
                    // The positional arguments are: the searched contacts, the tap handler that
                    // opens the detail screen, the fill modifier, the secondary contacts, the
                    // current viewport, the viewport setter, the node colors, the via-node map,
                    // the battery map, the presence map and the backbone ids.
                    ContactMapView(
                        mapSearchedContacts,
                        { onNavigateToContactDetail(it.id) },
                        Modifier.fillMaxSize(),
                        networkFilteredSecondary,
                        viewport,
                        { tabState.setMapViewport(it) },
                        nodeColorById,
                        viaNodeIdByContact,
                        lastSeenByContactId,
                        freshestPresenceByContactId,
                        backboneIds,
                    )
                    // This round button is drawn after the map, so it sits on top at the top-right
                    // corner. It exists only in map mode and calls the caller's onClick.
                    Surface(
                        onClick = onClick,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(10.dp)
                            .size(36.dp),
                        shape = CircleShape,
                        tonalElevation = 3.dp,
                        shadowElevation = 2.dp,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Fullscreen,
                            contentDescription = "Fullscreen",
                            modifier = Modifier.padding(9.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        )
                    }
                }
                NetworkViewMode.LIST -> {
                    // This lookup serves the three via-node helpers for every row. Recomputing it
                    // only when slots change avoids rebuilding it for each item.
                    val nodesById = remember(slots) {
                        slots.mapNotNull { it.node }.associateBy { it.id }
                    }
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().nestedScroll(keyboardDismissOnDrag),
                        contentPadding = PaddingValues(bottom = listBottomPadding),
                    ) {
                        // Rows are keyed by contact id so item state follows a contact when
                        // sorting reorders the list. LazyColumn rejects duplicate keys, so ids
                        // must be unique within the list.
                        items(mapSearchedContacts, key = { it.id }) { contact ->
                            val viaNodeId = viaNodeIdByContact[contact.id]
                            ContactRow(
                                contact = contact,
                                repeaterName = viaNodeShortName(nodesById, viaNodeId),
                                repeaterNodeName = viaNodeNetworkName(nodesById, viaNodeId),
                                networkColor = viaNodeNetworkColor(nodesById, viaNodeId),
                                isConnected = viaNodeId != null && viaNodeId in readyNodeIds,
                                battery = lastSeenByContactId[contact.id],
                                presence = freshestPresenceByContactId[contact.id],
                                pathHops = pathHopsByContact[contact.id],
                                onClick = { onNavigateToContactDetail(contact.id) },
                            )
                        }
                    }
                    // When nothing passes the filters, the empty placeholder is drawn over the
                    // empty LazyColumn in the same box.
                    if (mapSearchedContacts.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(
                                    imageVector = Icons.Default.SettingsInputAntenna,
                                    contentDescription = null,
                                    modifier = Modifier.size(48.dp),
                                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    "No infrastructure",
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            }

            // The search bar is drawn after the view-mode branch, so it overlays both the map and
            // the list. It also carries the favorites filter and sort controls, which keeps
            // sorting reachable in map mode, where the header shows the contacts toggle instead.
            ContactsFloatingSearchBar(
                searchQuery,
                { tabState.setSearchText(it) },
                favoriteOnly,
                { tabState.setFavoriteOnly(!favoriteOnly) },
                sortOrder,
                tabState::setSortOrder,
                Modifier.align(Alignment.BottomCenter).padding(bottom = values.calculateBottomPadding()),
            )
        }
    }

    // The dialog is placed outside the column and receives a prompt that may be null. On confirm,
    // the chosen network and node go to confirmRoute before the prompt is cleared. Dismissing only
    // clears the prompt.
    ContactRoutePickerDialog(
        routePrompt,
        { prompt, networkId, nodeId ->
            contactListViewModel.confirmRoute(prompt, networkId, nodeId)
            routePrompt = null
        },
        { routePrompt = null },
    )

    // This follows the same pattern as the route dialog. connectRoute receives the pending prompt,
    // and the local state is then reset so the dialog closes.
    ConnectPromptDialog(
        connectPrompt,
        { pending ->
            contactListViewModel.connectRoute(pending)
            connectPrompt = null
        },
        { connectPrompt = null },
    )
}

/**
 * Returns null when there is no via id, when the id is not in the lookup, or when the short name
 * is empty. For example, a node whose shortName is "" gives null rather than a blank label.
 */
private fun viaNodeShortName(nodesById: Map<String, Node>, viaNodeId: String?): String? =
    viaNodeId?.let { nodesById[it] }?.shortName?.takeIf { it.isNotEmpty() }

/**
 * Follows the same null rules as the short name, applied to the node's network name.
 */
private fun viaNodeNetworkName(nodesById: Map<String, Node>, viaNodeId: String?): String? =
    viaNodeId?.let { nodesById[it] }?.network?.name?.takeIf { it.isNotEmpty() }

/**
 * Returns null when there is no via id or the node is unknown. Otherwise the value from
 * NetworkColors.resolve is wrapped into a Compose Color, the same resolver that colors map nodes.
 */
private fun viaNodeNetworkColor(
    nodesById: Map<String, Node>,
    viaNodeId: String?,
): androidx.compose.ui.graphics.Color? =
    viaNodeId?.let { nodesById[it] }
        ?.let { chat.ramble.domain.model.NetworkColors.resolve(it) }
        ?.let { androidx.compose.ui.graphics.Color(it) }

// List | Map segmented toggle.
@Composable
private fun ViewModeSegmentedToggle(
    viewMode: NetworkViewMode,
    onSelect: (NetworkViewMode) -> Unit,
) {
    // Its height comes from HEADER_BUTTON_HEIGHT, the constant the contacts toggle also uses, so
    // the header controls line up.
    Surface(
        modifier = Modifier.height(HEADER_BUTTON_HEIGHT),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ViewModeSegment(
                icon = Icons.AutoMirrored.Filled.ViewList,
                contentDescription = "Show list",
                selected = viewMode == NetworkViewMode.LIST,
                onClick = { onSelect(NetworkViewMode.LIST) },
            )
            ViewModeSegment(
                icon = Icons.Default.Map,
                contentDescription = "Show map",
                selected = viewMode == NetworkViewMode.MAP,
                onClick = { onSelect(NetworkViewMode.MAP) },
            )
        }
    }
}

/**
 * Draws one icon-only segment. Selection is shown only by a 15% primary background and a primary
 * tint, and clicking an already selected segment still calls onClick.
 */
@Composable
private fun ViewModeSegment(
    icon: ImageVector,
    contentDescription: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val background = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent
    val tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Surface(
        modifier = Modifier
            .fillMaxHeight()
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.small,
        color = background,
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(16.dp),
                tint = tint,
            )
        }
    }
}

// Contacts-overlay toggle for MAP mode, shown in the slot the sort toggle
// holds in LIST mode; the on-state is shown with a primary-tinted background.
@Composable
private fun ContactsToggleButton(
    active: Boolean,
    label: String?,
    onClick: () -> Unit,
) {
    // The background changes with the active flag.
    val backgroundColor = if (active) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    Surface(
        modifier = Modifier
            .height(HEADER_BUTTON_HEIGHT)
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.small,
        color = backgroundColor,
    ) {
        // One tint colors both the icon and the optional label, so the two always match the active
        // state.
        val tint = if (active) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.People,
                contentDescription = if (active) "Hide contacts on map" else "Show contacts on map",
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
            // A null label drops both the spacer and the text, leaving a compact icon-only button.
            // The caller passes null unless the hint style is FILLED.
            if (label != null) {
                Spacer(Modifier.width(5.dp))
                Text(
                    text = label,
                    color = tint,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
