/*
 * Renders the Contacts tab and the small controls that filter and sort it. ContactsPane reads the
 * filtered contact list and the filter settings from an injected ContactsTabUiState, narrows the
 * list by the selected network and the search text, shows the result in a lazy list, and writes
 * the user's choices back through that state's setters. It also publishes the visible count, which
 * NetworkFilterMenu shows when it is given the same state holder. Route and connect prompts arrive
 * from ContactListViewModel, are kept in local state, and go out through two dialogs that reset
 * that state when confirmed or dismissed.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material.icons.outlined.WifiTethering
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import chat.ramble.android.ui.component.ConnectPromptDialog
import chat.ramble.android.ui.component.ContactRow
import chat.ramble.android.ui.component.ContactRoutePickerDialog
import chat.ramble.domain.model.HintStyle
import chat.ramble.domain.model.HintTarget
import chat.ramble.domain.model.NetworkColors
import chat.ramble.domain.preferences.AffordanceHints
import chat.ramble.viewmodel.ConnectPrompt
import chat.ramble.viewmodel.ContactListViewModel
import chat.ramble.viewmodel.ContactRoutePrompt
import chat.ramble.viewmodel.ContactSortOrder
import chat.ramble.viewmodel.ContactsTabUiState
import chat.ramble.viewmodel.NodeListViewModel
import chat.ramble.viewmodel.searchContacts

import org.koin.compose.koinInject
import org.koin.core.qualifier.named

/**
 * The Contacts tab: the contact list with a floating search bar at the bottom,
 * plus the route-picker and connect-prompt dialogs raised by the view model.
 */
@Composable
fun ContactsPane(
    onNavigateToContactDetail: (contactId: String) -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    modifier: Modifier = Modifier,
) {
    val model: ContactListViewModel = koinInject()
    val nodeModel: NodeListViewModel = koinInject()
    // Resolved by the "contactsTab" qualifier rather than by type alone. Other composables that
    // inject this qualifier and receive the same instance share its filter, sort and search state.
    val contactsTab: ContactsTabUiState = koinInject(named("contactsTab"))
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes the pane.
    val filteredContacts by contactsTab.filteredContacts.collectAsStateWithLifecycle()
    val sort by contactsTab.sortOrder.collectAsStateWithLifecycle()
    val favoritesOnly by contactsTab.favoriteOnly.collectAsStateWithLifecycle()
    val nearbyOnly by contactsTab.directOnly.collectAsStateWithLifecycle()
    val searchText by contactsTab.searchText.collectAsStateWithLifecycle()
    val selectedNetworkId by contactsTab.selectedNetworkId.collectAsStateWithLifecycle()

    // The slots are read only through the three node lookup helpers above. Each helper scans the
    // list linearly, so every row with a via node costs three scans.
    val slots by nodeModel.slots.collectAsStateWithLifecycle()
    val readyNodeIds by model.readyNodeIds.collectAsStateWithLifecycle()
    val viaNodeIdByContactId by model.viaNodeIdByContactId.collectAsStateWithLifecycle()
    val networkIdsByContactId by model.networkIdsByContactId.collectAsStateWithLifecycle()
    val freshestPresenceByContactId by model.freshestPresenceByContactId.collectAsStateWithLifecycle()

    // Short name of a connected node, or null when unknown or blank.
    fun nodeShortName(nodeId: String): String? =
        slots.firstOrNull { it.node?.id == nodeId }?.node?.shortName?.takeIf { it.isNotEmpty() }

    // Name of the network a connected node belongs to, or null when unknown or blank.
    fun nodeNetworkName(nodeId: String): String? =
        slots.firstOrNull { it.node?.id == nodeId }?.node?.network?.name?.takeIf { it.isNotEmpty() }

    // Colour of the network a connected node belongs to, or null when the node isn't connected.
    fun nodeNetworkColor(nodeId: String): Color? =
        slots.firstOrNull { it.node?.id == nodeId }?.node?.let { Color(NetworkColors.resolve(it)) }

    // Recomputed only when one of the four keys changes, not on every recomposition. For example,
    // with selectedNetworkId "n1", a contact mapped to {"n1","n2"} is kept. A contact with no
    // entry in networkIdsByContactId is dropped, because orEmpty yields an empty set.
    val displayed = remember(filteredContacts, selectedNetworkId, networkIdsByContactId, searchText) {
        // A null selection means "all networks", so the upstream list passes through unfiltered.
        val byFilter = if (selectedNetworkId == null) filteredContacts
        else filteredContacts.filter { contact -> networkIdsByContactId[contact.id].orEmpty().contains(selectedNetworkId) }
        // The search text is applied after the network filter, so displayed is the intersection of
        // both.
        searchContacts(byFilter, searchText)
    }

    // Direct-only filtering is cleared whenever the pane is entered.
    LaunchedEffect(Unit) { if (nearbyOnly) contactsTab.setDirectOnly(false) }

    // A null value means no prompt is pending. The dialogs below read these values, and only the
    // dialog callbacks set them back to null.
    var routePrompt by remember { mutableStateOf<ContactRoutePrompt?>(null) }
    var connectPrompt by remember { mutableStateOf<ConnectPrompt?>(null) }

    // Each collector runs for as long as the pane stays in composition. A new emission replaces
    // any prompt that is still showing.
    LaunchedEffect(Unit) { model.routePromptRequired.collect { routePrompt = it } }
    LaunchedEffect(Unit) { model.connectPromptRequired.collect { connectPrompt = it } }

    // Dismiss the keyboard as soon as the list is dragged or tapped.
    val focusManager = LocalFocusManager.current
    // Remembered per focusManager, so recomposition reuses one connection object instead of
    // installing a new one each time.
    val dismissKeyboardOnDrag = remember(focusManager) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Any vertical scroll delta drops focus and so hides the keyboard. Returning
                // Offset.Zero consumes nothing, so the list still scrolls by the full amount.
                if (available.y != 0f) focusManager.clearFocus()
                return Offset.Zero
            }
        }
    }
    // Applied both to the list and to the empty-state overlay, so a tap anywhere in the content
    // area clears focus.
    val dismissKeyboardOnTap = Modifier.pointerInput(focusManager) {
        awaitEachGesture {
            // requireUnconsumed = false lets this see downs that a row's clickable has already
            // consumed. Because nothing is consumed here, the row's own click still fires after
            // focus is cleared.
            awaitFirstDown(requireUnconsumed = false)
            focusManager.clearFocus()
        }
    }

    // Extra bottom padding keeps the last rows clear of the floating search bar.
    val listContentPadding = PaddingValues(
        top = contentPadding.calculateTopPadding(),
        bottom = contentPadding.calculateBottomPadding() + 72.dp,
    )

    // Publish the visible (post-network-filter, post-search) list size.
    LaunchedEffect(displayed.size) { contactsTab.setVisibleCount(displayed.size) }

    // Children stack in declaration order: the list first, then the empty-state overlay, then the
    // search bar on top.
    Box(modifier = modifier) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .nestedScroll(dismissKeyboardOnDrag)
                .then(dismissKeyboardOnTap),
            contentPadding = listContentPadding,
        ) {
            // Keying by contact id keeps each row's state tied to its contact when the sort order
            // or filters reorder the list. Duplicate ids are not allowed as LazyColumn keys.
            items(displayed, key = { it.id }) { contact ->
                // The node this contact is reached through, if any.
                val viaNodeId = viaNodeIdByContactId[contact.id]
                // May be null when no presence is known for the contact. It is passed through as
                // is.
                val presence = freshestPresenceByContactId[contact.id]
                // Without a via node, the name, network name and colour are all null and
                // isConnected is false. With one, each value comes from the currently connected
                // slots, so a node that is not connected also yields nulls.
                ContactRow(
                    contact = contact,
                    repeaterName = viaNodeId?.let { nodeShortName(it) },
                    repeaterNodeName = viaNodeId?.let { nodeNetworkName(it) },
                    networkColor = viaNodeId?.let { nodeNetworkColor(it) },
                    isConnected = viaNodeId != null && viaNodeId in readyNodeIds,
                    presence = presence,
                    onClick = { onNavigateToContactDetail(contact.id) },
                )
            }
        }

        // Shown when the network filter or the search leaves nothing. This is an overlay on the
        // empty list, so it covers the same area and also dismisses the keyboard on tap.
        if (displayed.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().then(dismissKeyboardOnTap),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Filled.People,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "No contacts",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                    )
                }
            }
        }

        // The bar is lifted by the caller's bottom padding. The list adds 72.dp on top of that
        // padding, so with 16.dp from the caller the list reserves 88.dp. The favorites toggle
        // writes the negation of the value last collected.
        ContactsFloatingSearchBar(
            searchText = searchText,
            onSearchChange = { contactsTab.setSearchText(it) },
            favoriteOnly = favoritesOnly,
            onToggleFavorite = { contactsTab.setFavoriteOnly(!favoritesOnly) },
            order = sort,
            onSortChange = { contactsTab.setSortOrder(it) },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding()),
        )
    }

    // Both dialogs stay in composition and receive the nullable prompt. On confirm, the view model
    // is called first and the local prompt is then cleared, so one confirmation acts on one
    // prompt.
    ContactRoutePickerDialog(
        prompt = routePrompt,
        onConfirm = { prompt, networkId, nodeId -> model.confirmRoute(prompt, networkId, nodeId); routePrompt = null },
        onDismiss = { routePrompt = null },
    )
    // Accepting hands the route to model.connectRoute and then clears the prompt. Dismissing only
    // clears it.
    ConnectPromptDialog(
        prompt = connectPrompt,
        onAccept = { route -> model.connectRoute(route); connectPrompt = null },
        onDismiss = { connectPrompt = null },
    )
}

/**
 * Shows the visible node count and, when more than one network is available,
 * a dropdown that scopes the contact list to a single network or to all of them.
 */
@Composable
fun NetworkFilterMenu(tabState: ContactsTabUiState) {
    // The network list comes from the view model, while the selection and the count come from the
    // passed tabState.
    val modelInner: ContactListViewModel = koinInject()
    val networks by modelInner.availableNetworksForFilter.collectAsStateWithLifecycle()
    val selectedNetworkId by tabState.selectedNetworkId.collectAsStateWithLifecycle()
    val visibleCount by tabState.visibleCount.collectAsStateWithLifecycle()

    // Singular only for exactly one: 1 gives "1 node", while 0 and 5 give "0 nodes" and "5 nodes".
    // The count is whatever ContactsPane last published.
    Text(
        text = if (visibleCount == 1) "1 node" else "$visibleCount nodes",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(end = if (networks.size > 1) 0.dp else 12.dp),
    )
    // With a single network there is nothing to filter.
    if (networks.size <= 1) return

    // Null when nothing is selected or when the selected id is not among the current networks. In
    // both cases the button shows the "All" label.
    val selected = networks.firstOrNull { it.id == selectedNetworkId }
    var menuExpanded by remember { mutableStateOf(false) }

    // The hint style decides how verbose the "all" label is; each pick records one use.
    val hints: AffordanceHints = koinInject()
    val hintState by hints.networkFilter.collectAsStateWithLifecycle()

    // TopStart anchoring makes the dropdown open from the button's corner.
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { menuExpanded = true }) {
            if (selected != null) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(Color(NetworkColors.resolve(selected)), MaterialTheme.shapes.extraSmall),
                )
                Spacer(Modifier.width(6.dp))
            }
            // Only HintStyle.PLAIN shortens the label to "All". Every other hint style shows "All
            // networks".
            Text(selected?.displayLabel ?: if (hintState == HintStyle.PLAIN) "All" else "All networks", maxLines = 1)
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            // Every pick records a hint use, including re-picking the current choice, and then
            // updates the selection and closes the menu.
            DropdownMenuItem(
                text = { Text("All networks") },
                onClick = {
                    hints.recordUse(HintTarget.NETWORK_FILTER)
                    tabState.setSelectedNetworkId(null)
                    menuExpanded = false
                },
            )
            // Networks are listed in the order the view model provides, each with a swatch
            // coloured by NetworkColors.
            networks.forEach { network ->
                DropdownMenuItem(
                    text = { Text(network.displayLabel) },
                    onClick = {
                        hints.recordUse(HintTarget.NETWORK_FILTER)
                        tabState.setSelectedNetworkId(network.id)
                        menuExpanded = false
                    },
                    leadingIcon = {
                        Box(
                            modifier = Modifier
                                .size(10.dp)
                                .background(Color(NetworkColors.resolve(network)), MaterialTheme.shapes.extraSmall),
                        )
                    },
                )
            }
        }
    }
}

// Height for header buttons.
val HEADER_BUTTON_HEIGHT = 28.dp

/**
 * Header button that toggles between showing direct nodes only and all contacts,
 * with an optional text label next to the icon.
 */
@Composable
fun DirectToggleButton(active: Boolean, label: String? = null, onClick: () -> Unit) {
    // Active state gives a 15% primary tint behind the button. Inactive uses surfaceVariant.
    val bg = if (active) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant
    Surface(
        modifier = Modifier.height(HEADER_BUTTON_HEIGHT).clickable(onClick = onClick),
        shape = MaterialTheme.shapes.small,
        color = bg,
    ) {
        // Icon and label share this colour, so both switch together with active.
        val contentColor = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Filled icon when active, outlined otherwise.
            Icon(
                imageVector = if (active) Icons.Filled.WifiTethering else Icons.Outlined.WifiTethering,
                contentDescription = if (active) "Show all contacts" else "Show direct nodes only",
                modifier = Modifier.padding(horizontal = 8.dp).size(16.dp),
                tint = contentColor,
            )
            // With a null label the button is icon only, and the icon's 8.dp horizontal padding
            // gives it its width.
            if (label != null) {
                Text(
                    text = label,
                    color = contentColor,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(end = 10.dp),
                )
            }
        }
    }
}

// Small button that opens the sort menu.
// Shows the current sort field + icon; taps open a dropdown to pick a new order.
@Composable
fun SortToggleButton(sortOrder: ContactSortOrder, onSelect: (ContactSortOrder) -> Unit) {
    // Menu visibility is local to each button instance and is not saved across configuration
    // changes.
    var menuExpanded by remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        // The fixed header height keeps this button aligned with DirectToggleButton.
        Surface(
            modifier = Modifier.height(HEADER_BUTTON_HEIGHT).clickable { menuExpanded = true },
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The face shows the current order's icon and label, both taken from the same
                // mappings the menu uses.
                Icon(sortIcon(sortOrder), contentDescription = null, modifier = Modifier.size(14.dp))
                Text(text = sortLabel(sortOrder), style = MaterialTheme.typography.labelSmall)
            }
        }
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
        ) {
            // Entries are listed in enum declaration order. The menu closes before onSelect is
            // called.
            ContactSortOrder.entries.forEach { order ->
                DropdownMenuItem(
                    text = { Text(sortLabel(order)) },
                    onClick = { menuExpanded = false; onSelect(order) },
                    leadingIcon = { Icon(sortIcon(order), contentDescription = null) },
                )
            }
        }
    }
}

/**
 * The when is exhaustive over the enum, so adding a sort order fails to compile until it has a
 * label here.
 */
private fun sortLabel(o: ContactSortOrder): String = when (o) {
    ContactSortOrder.NAME -> "A–Z"
    ContactSortOrder.LAST_HEARD -> "Recent"
    ContactSortOrder.HOPS -> "Hops"
    ContactSortOrder.DISTANCE -> "Distance"
}

/**
 * Must stay in step with sortLabel, because both are used together on the button face and in the
 * menu.
 */
internal fun sortIcon(o: ContactSortOrder): ImageVector = when (o) {
    ContactSortOrder.NAME -> Icons.Filled.SortByAlpha
    ContactSortOrder.LAST_HEARD -> Icons.Filled.Schedule
    ContactSortOrder.HOPS -> Icons.Filled.Hub
    ContactSortOrder.DISTANCE -> Icons.Filled.LocationOn
}

/**
 * Floating search bar at the bottom of the contact list: a favorites-star toggle
 * on the left, the search field in the middle, and an optional sort button on
 * the right. The list filters as the user types.
 */
@Composable
fun ContactsFloatingSearchBar(
    searchText: String,
    onSearchChange: (String) -> Unit,
    favoriteOnly: Boolean,
    onToggleFavorite: () -> Unit,
    order: ContactSortOrder = ContactSortOrder.NAME,
    onSortChange: ((ContactSortOrder) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Spacing is 10.dp between items, inside 12.dp horizontal and 8.dp vertical padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            // Swallows taps in the gaps between the bubbles so they don't reach the list beneath.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Star toggle that filters the list to favorites; tinted with the primary colour when active.
        Surface(
            onClick = onToggleFavorite,
            modifier = Modifier.size(48.dp),
            shape = CircleShape,
            tonalElevation = 3.dp,
            shadowElevation = 4.dp,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Primary tint plus the filled star marks the favorites filter as on. Otherwise it
                // is onSurface with the outlined star.
                val iconTint = if (favoriteOnly) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
                Icon(
                    imageVector = if (favoriteOnly) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = if (favoriteOnly) "Show all contacts" else "Show favorites only",
                    tint = iconTint,
                )
            }
        }

        // Search field with a leading search icon, a placeholder while empty and a clear button once typed into.
        Surface(
            modifier = Modifier.weight(1f).height(48.dp),
            shape = RoundedCornerShape(24.dp),
            tonalElevation = 3.dp,
            shadowElevation = 4.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                // The placeholder and the field share this Box, with the placeholder drawn first,
                // beneath the text. It goes away as soon as searchText is non-empty.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (searchText.isEmpty()) {
                        Text("Search", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The field is controlled: the displayed text changes only when the caller
                    // feeds the new value back through searchText. It is single line with
                    // autocorrect off.
                    BasicTextField(
                        value = searchText,
                        onValueChange = onSearchChange,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                        singleLine = true,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    )
                }
                // The clear button exists only while text is present. It sends an empty string
                // through the same callback as typing.
                if (searchText.isNotEmpty()) {
                    IconButton(onClick = { onSearchChange("") }) {
                        Icon(Icons.Filled.Close, contentDescription = "Clear search")
                    }
                }
            }
        }

        // Sort trigger, shown only when a sort handler is supplied.
        if (onSortChange != null) {
            // With the default null handler no sort control appears, and order is then unused.
            FloatingSortButton(sortOrder = order, onSelect = onSortChange)
        }
    }
}

/**
 * Small floating sort trigger that opens a menu of [ContactSortOrder] entries.
 */
@Composable
private fun FloatingSortButton(sortOrder: ContactSortOrder, onSelect: (ContactSortOrder) -> Unit) {
    // Unlike SortToggleButton, the face shows only a generic sort icon. The current order appears
    // only inside the menu.
    var menuExpanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Surface(
            onClick = { menuExpanded = true },
            modifier = Modifier.size(48.dp),
            shape = CircleShape,
            tonalElevation = 3.dp,
            shadowElevation = 4.dp,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "Sort")
            }
        }
        // The menu closes on an outside tap or back press through onDismissRequest, and on any
        // pick.
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            // Exactly one entry, the one equal to sortOrder, gets the trailing check. The others
            // pass null and show no trailing icon.
            ContactSortOrder.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text(sortLabel(option)) },
                    onClick = { menuExpanded = false; onSelect(option) },
                    leadingIcon = { Icon(sortIcon(option), contentDescription = null) },
                    // The current order is marked with a check.
                    trailingIcon = if (option == sortOrder) {
                        { Icon(Icons.Filled.Check, contentDescription = null) }
                    } else null,
                )
            }
        }
    }
}
