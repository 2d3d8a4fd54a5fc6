/*
 * Draws a full-screen map of contacts with overlays for a network filter, a link-layer toggle and
 * the selected node's name. The infrastructure tab's filtered contacts are narrowed by its search
 * text and then by the selected network, and the resulting ids go to NetworkMapViewModel. That
 * view model feeds back the nodes, links, routes and path traces handed to ChannelPositionMap. The
 * network choice lives in a saveable local variable and in the view model: the local value is
 * pushed once on entry, and each menu pick writes both. When the screen leaves composition, the
 * view model is told the map is no longer in the foreground.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.component.ChannelPositionMap
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NetworkColors
import chat.ramble.domain.preferences.AffordanceHints
import chat.ramble.viewmodel.ContactListViewModel
import chat.ramble.viewmodel.ContactsTabUiState
import chat.ramble.viewmodel.NetworkMapViewModel
import chat.ramble.viewmodel.searchContacts
import org.koin.compose.koinInject
import org.koin.core.qualifier.named

/**
 * A node tap reaches onNodeClick unless the link layer takes it as a selection; onDismiss is
 * called only by the back button.
 */
@Composable
fun NetworkMapScreen(
    onNodeClick: (Contact) -> Unit,
    onDismiss: () -> Unit,
) {
    // Notify the view model when the map leaves composition.
    val mapViewModel = koinInject<NetworkMapViewModel>()
    // Keyed on the view model instance, so disposal runs when the screen leaves composition or a
    // different instance is injected.
    DisposableEffect(mapViewModel) {
        onDispose { mapViewModel.onCleared() }
    }
    // Source of the per-contact network ids, the backbone ids and the filter's network list.
    val contactListViewModel = koinInject<ContactListViewModel>()
    // The infrastructure tab's state: its filtered contacts, search text and selected network.
    val tabState = koinInject<ContactsTabUiState>(named("infrastructureTab"))
    // All of these flows are collected with lifecycle awareness, so collection pauses while the
    // screen is below the started state.
    val contactsAll by tabState.filteredContacts.collectAsStateWithLifecycle()
    val searchText by tabState.searchText.collectAsStateWithLifecycle()
    val networkIdsByContactId by
        contactListViewModel.networkIdsByContactId.collectAsStateWithLifecycle()
    val backboneContactIds by
        contactListViewModel.backboneContactIds.collectAsStateWithLifecycle()

    // Copies the delegated values into plain locals so they can serve as remember keys below.
    val allNodes = contactsAll
    val query = searchText
    // Narrow the node set with the same search matcher the contacts list uses.
    val searchedNodes = remember(allNodes, query) {
        // Recomputed only when the contact list or the query changes, not on every recomposition.
        searchContacts(allNodes, query)
    }

    // A map-local network choice, seeded from the tab's current network. `rememberSaveable`
    // keeps it across recreation of the screen.
    var pickedNetworkId by rememberSaveable { mutableStateOf(tabState.selectedNetworkId.value) }
    // Push the picked network into the view model.
    LaunchedEffect(mapViewModel) { mapViewModel.setSelectedNetworkId(pickedNetworkId) }
    // Rendering reads the view model's value, not pickedNetworkId. The LaunchedEffect above is
    // keyed on the view model, so it pushes the saved choice once per instance, for example after
    // recreation; later changes are pushed directly by the menu clicks.
    val selectedNetworkId by mapViewModel.selectedNetworkId.collectAsStateWithLifecycle()
    // Whether the link layer is switched on.
    val showLinks by mapViewModel.showLinks.collectAsStateWithLifecycle()

    // The view model's derived outputs. `live` carries both the path traces and the pulses passed
    // to the map.
    val nodes by mapViewModel.nodes.collectAsStateWithLifecycle()
    val pathTraces by mapViewModel.live.collectAsStateWithLifecycle()
    val links by mapViewModel.links.collectAsStateWithLifecycle()
    val networkColors by mapViewModel.markerColorByContactId.collectAsStateWithLifecycle()
    val backboneRoutes by mapViewModel.routes.collectAsStateWithLifecycle()
    val selectedDmContactId by mapViewModel.selectedContactId.collectAsStateWithLifecycle()
    val involvedContactIds by mapViewModel.involvedContactIds.collectAsStateWithLifecycle()

    // Links need a selected network; the link layer needs both that and the toggle.
    val selectionActive = selectedNetworkId != null
    // Example: showLinks is true but no network is selected, so showLinkLayer is false. Routes,
    // highlights and the selected node are then hidden even though the toggle is on.
    val showLinkLayer = showLinks && selectionActive
    // One list feeds both the chip label and the dropdown entries.
    val networks by contactListViewModel.availableNetworksForFilter.collectAsStateWithLifecycle()

    // Ids of the nodes shown on the map: all searched nodes, or only those in the selected network.
    val shownNodes = remember(searchedNodes, networkIdsByContactId, selectedNetworkId) {
        // Copied into a local because a delegated property cannot be smart cast to non-null.
        val networkId = selectedNetworkId
        // The `== true` check drops contacts with no entry in the map. For example, with network
        // "a", a contact whose set is {"a","b"} is kept, and a contact missing from the map is
        // dropped.
        if (networkId == null) searchedNodes.map { it.id }
        else searchedNodes
            .filter { networkIdsByContactId[it.id]?.contains(networkId) == true }
            .map { it.id }
    }

    // Publish the displayed ids to the view model.
    LaunchedEffect(shownNodes) { mapViewModel.setShownContactIds(shownNodes) }

    // Children stack in order, so the map is drawn first and every later child overlays it.
    Box(Modifier.fillMaxSize()) {
        // onMarkerClick is remembered on the link state, so it sees the current selection. Example:
        // with the layer on and B selected, tapping A selects A, and tapping A again calls
        // onNodeClick(A).
        ChannelPositionMap(
            viewportKey = "networkMap",
            nodes = nodes,
            paths = pathTraces.paths,
            pulses = pathTraces.pulses,
            onMarkerClick = remember(showLinkLayer, selectedDmContactId, onNodeClick, mapViewModel) {
                // With the link layer on, tapping a node other than the selected one selects it;
                // otherwise the tap opens the contact.
                { contact ->
                    if (showLinkLayer && selectedDmContactId != contact.id) mapViewModel.setSelectedContactId(contact.id)
                    else onNodeClick(contact)
                }
            },
            onUserLocation = remember(mapViewModel) { { latitude, longitude -> mapViewModel.setPhonePosition(latitude, longitude) } },
            // Links only while a network is selected.
            links = if (selectionActive) links else emptyList(),
            colors = networkColors,
            selectedIds = backboneContactIds,
            // Routes, highlights and the selected node only while the link layer shows.
            routes = if (showLinkLayer) backboneRoutes else emptyList(),
            expandedKeys = if (showLinkLayer) involvedContactIds else null,
            focusedId = if (showLinkLayer) selectedDmContactId else null,
            modifier = Modifier.fillMaxSize(),
        )

        // Top overlay (back button + network filter), both below the system status bar.
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back button.
            MapCircleButton(onClick = onDismiss) {
                // Spoken label for accessibility services.
                Icon(Icons.Default.ArrowBack, contentDescription = "Back")
            }
            // The weighted spacer takes the free width and pushes the filter chip to the row's
            // end.
            Spacer(Modifier.weight(1f))
            // The map-local network filter menu.
            var showNetworkMenu by remember { mutableStateOf(false) }
            val affordanceHints = koinInject<AffordanceHints>()
            val networkFilterHint by affordanceHints.networkFilter.collectAsStateWithLifecycle()
            // Wrapping the chip and the menu in one Box anchors the dropdown to the chip.
            Box {
                Surface(
                    onClick = { showNetworkMenu = true },
                    shape = CircleShape,
                    tonalElevation = 3.dp,
                    shadowElevation = 2.dp,
                ) {
                    // Null both for "All Networks" and when the selected id is missing from the
                    // available list. In both cases the label falls back to "All Networks" with no
                    // swatch.
                    val selectedNetwork = networks.firstOrNull { it.id == selectedNetworkId }
                    Row(
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (selectedNetwork != null) {
                            NetworkSwatch(selectedNetwork)
                            Spacer(Modifier.width(6.dp))
                        }
                        Text(selectedNetwork?.name ?: "All Networks")
                    }
                }
                DropdownMenu(
                    expanded = showNetworkMenu,
                    onDismissRequest = { showNetworkMenu = false },
                ) {
                    // Clears the local and the view-model selection together, so a restored screen
                    // also starts unfiltered.
                    DropdownMenuItem(
                        text = { Text("All Networks") },
                        onClick = {
                            pickedNetworkId = null
                            mapViewModel.setSelectedNetworkId(null)
                            showNetworkMenu = false
                        },
                    )
                    // Each pick writes both copies, so the saveable value matches what the view
                    // model renders if the screen is recreated.
                    networks.forEach { network ->
                        DropdownMenuItem(
                            text = { Text(network.name) },
                            leadingIcon = { NetworkSwatch(network) },
                            onClick = {
                                pickedNetworkId = network.id
                                mapViewModel.setSelectedNetworkId(network.id)
                                showNetworkMenu = false
                            },
                        )
                    }
                }
            }
        }

        // Name of the selected node, shown at the top while the link layer is on.
        val selectedId = selectedDmContactId
        // selectedId is a local so the null check smart casts, unlike the delegated property.
        if (showLinkLayer && selectedId != null) {
            // Falls back to "Node" when the selected id is not among the current map nodes.
            val remoteName = nodes.firstOrNull { it.contact.id == selectedId }
                ?.contact?.displayName ?: "Node"
            // The 64dp top padding clears the top row: 12dp padding plus a 40dp button plus 12dp
            // padding.
            Surface(
                Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 64.dp),
                shape = CircleShape,
                tonalElevation = 3.dp,
                shadowElevation = 2.dp,
            ) {
                // Horizontal padding gives the pill shape room around the name.
                Text(
                    text = remoteName,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }

        // Bottom-start toggle for the link layer; disabled while no network is selected.
        MapCircleButton(
            onClick = {
                mapViewModel.setShowLinks(!showLinks)
            },
            modifier = Modifier
                .align(Alignment.BottomStart)
                .navigationBarsPadding()
                .padding(10.dp),
            // Grayed + disabled while no network is selected.
            enabled = selectedNetworkId != null,
        ) {
            // Description and tint follow the layer that actually shows, not the raw toggle. A
            // click still flips showLinks even while the toggle is dimmed.
            Icon(
                imageVector = Icons.Default.Hub,
                contentDescription = if (showLinkLayer) "Hide links" else "Show links",
                tint = if (showLinkLayer) MaterialTheme.colorScheme.primary else LocalContentColor.current,
            )
        }
    }
}

/**
 * A 40dp circular map button (Material3 `Surface` + `CircleShape`); [enabled] = `false`
 * lowers its alpha and disables taps.
 */
@Composable
private fun MapCircleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Disabling both dims the button to 0.45 alpha and stops the Surface from calling onClick.
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(40.dp)
            .alpha(if (enabled) 1f else 0.45f),
        enabled = enabled,
        shape = CircleShape,
        tonalElevation = 3.dp,
        shadowElevation = 2.dp,
    ) {
        // Centers the icon inside the fixed 40dp circle.
        Box(contentAlignment = Alignment.Center) { content() }
    }
}

/** A small solid swatch in [network]'s [NetworkColors] color. */
@Composable
private fun NetworkSwatch(network: Network) {
    // The value from NetworkColors.resolve is wrapped in Color and painted on the theme's
    // extra-small shape, so every swatch matches the network's color elsewhere.
    Box(
        Modifier
            .size(10.dp)
            .background(Color(NetworkColors.resolve(network)), MaterialTheme.shapes.extraSmall),
    )
}
