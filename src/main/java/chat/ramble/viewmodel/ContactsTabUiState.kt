/*
 * Derives the contact lists one contacts tab renders from the data streams of ContactListViewModel
 * and the tab's own filter, sort and map settings. Each setting lives in a private
 * MutableStateFlow that a plain setter writes and a read-only StateFlow exposes. Two derived flows
 * read the shared contacts and direct-id streams. filteredContacts keeps the contacts in the tab's
 * category and sorts them. mapSecondaryContacts keeps the complementary categories, unsorted, as
 * secondary map markers. Both apply the same favorite and direct-only toggles, and neither has a
 * value other than an empty list until it is collected.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

/**
 * Holds the UI state for a contacts tab (Chats or Network).
 *
 * This owns user-selected state (search, selection, viewport, sort/filter UI);
 * the contact data comes from [ContactListViewModel].
 *
 * @param category which contacts this tab displays ([ContactsTabCategory.CHAT]
 *   or [ContactsTabCategory.INFRASTRUCTURE]); changes downstream filtering
 *   and the default [sortOrder].
 * @param contactListViewModel source of [ContactListViewModel.dedupedContacts],
 *   [ContactListViewModel.freshestPresenceByContactId], etc.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ContactsTabUiState(
    private val category: ContactsTabCategory,
    private val contactListViewModel: ContactListViewModel,
) : BaseViewModel() {

    /**
     * Fixed for the tab's lifetime: the Chats tab starts sorted by NAME and the Network tab by
     * LAST_HEARD. reset() writes this value back rather than a hard-coded order.
     */
    private val defaultSortOrder: ContactSortOrder =
        if (category == ContactsTabCategory.CHAT) ContactSortOrder.NAME
        else ContactSortOrder.LAST_HEARD

    private val _searchText = MutableStateFlow("")

    /** Current search filter text. */
    val searchText: StateFlow<String> = _searchText.asStateFlow()

    private val _visibleCount = MutableStateFlow(0)

    /**
     * The number of contacts currently visible as markers in the map viewport.
     * Starts at 0 until it is set.
     */
    val visibleCount: StateFlow<Int> = _visibleCount.asStateFlow()

    /**
     * No derived flow in this class reads this value, so changing it never recomputes either list.
     */
    private val _selectedNetworkId = MutableStateFlow<String?>(null)

    /**
     * ID of the explicitly-selected infrastructure node, or `null` if no node
     * is selected.
     */
    val selectedNetworkId: StateFlow<String?> = _selectedNetworkId.asStateFlow()

    /**
     * Each setter only assigns the value. A StateFlow ignores a value equal to its current one, so
     * repeating the same text does not rerun the filtering downstream.
     */
    fun setSearchText(text: String) { _searchText.value = text }
    fun setVisibleCount(count: Int) { _visibleCount.value = count }
    fun setSelectedNetworkId(id: String?) { _selectedNetworkId.value = id }

    /**
     * Read in two places: directly by filteredContacts, and through sortContext, which picks its
     * upstream subscription from the current order.
     */
    private val _sortOrder = MutableStateFlow(defaultSortOrder)

    /** Current sort order for the contact list. Default depends on [category]. */
    val sortOrder: StateFlow<ContactSortOrder> = _sortOrder.asStateFlow()

    private val _favoriteOnly = MutableStateFlow(false)

    /** When true, only favorite contacts are shown. */
    val favoriteOnly: StateFlow<Boolean> = _favoriteOnly.asStateFlow()

    private val _directOnly = MutableStateFlow(false)

    /**
     * When true, only contacts present in [ContactListViewModel.directContactIds]
     * are shown.
     */
    val directOnly: StateFlow<Boolean> = _directOnly.asStateFlow()
    /**
     * Switching between a distance-based order and NAME or LAST_HEARD makes sortContext drop one
     * upstream subscription and start the other.
     */
    fun setSortOrder(order: ContactSortOrder) { _sortOrder.value = order }
    fun setFavoriteOnly(value: Boolean) { _favoriteOnly.value = value }
    fun setDirectOnly(value: Boolean) { _directOnly.value = value }

    /**
     * Starts true, so the Network tab shows secondary markers until the user turns them off.
     */
    private val _showContactsOnMap = MutableStateFlow(true)

    /**
     * Whether secondary contact markers are shown on the map.
     *
     * Only meaningful for [ContactsTabCategory.INFRASTRUCTURE]; the Chats tab
     * ignores this.
     */
    val showContactsOnMap: StateFlow<Boolean> = _showContactsOnMap.asStateFlow()
    fun setShowContactsOnMap(value: Boolean) { _showContactsOnMap.value = value }

    /**
     * Like mapViewport, this is only stored and exposed; neither derived list depends on it.
     */
    private val _viewMode = MutableStateFlow(NetworkViewMode.MAP)

    /**
     * Which presentation of this tab is currently active ([NetworkViewMode.MAP]
     * or [NetworkViewMode.LIST]).
     */
    val viewMode: StateFlow<NetworkViewMode> = _viewMode.asStateFlow()

    private val _mapViewport = MutableStateFlow<MapViewport?>(null)

    /**
     * The viewport to restore when this tab's map resumes, or null if the
     * viewport has never been captured.
     */
    val mapViewport: StateFlow<MapViewport?> = _mapViewport.asStateFlow()
    fun setViewMode(mode: NetworkViewMode) { _viewMode.value = mode }
    /**
     * Takes a non-null viewport, so after capture only reset() returns mapViewport to null.
     */
    fun setMapViewport(viewport: MapViewport) { _mapViewport.value = viewport }

    /**
     * Resets all fields except [visibleCount] to their defaults.
     */
    fun reset() {
        _searchText.value    = ""
        // visibleCount is intentionally not reset.
        _selectedNetworkId.value = null
        _sortOrder.value     = defaultSortOrder
        _favoriteOnly.value  = false
        _directOnly.value    = false
        _showContactsOnMap.value    = true
        _viewMode.value      = NetworkViewMode.MAP
        _mapViewport.value   = null
    }

    /**
     * Presence, path hops and the user's current position, but only for the
     * distance-based sort orders (HOPS, DISTANCE). NAME and LAST_HEARD get an
     * empty context and never subscribe to those upstream flows.
     */
    private val sortContext: Flow<ContactSortContext> =
        _sortOrder.flatMapLatest { order ->
            when (order) {
                // combine emits only after all three sources have emitted at least once. Until
                // then, after a switch to HOPS or DISTANCE, filteredContacts keeps showing its
                // previous result.
                ContactSortOrder.HOPS, ContactSortOrder.DISTANCE ->
                    combine(
                        contactListViewModel.freshestPresenceByContactId,
                        contactListViewModel.pathHopsByContactId,
                        contactListViewModel.selfGeoPosition,
                    ) { timestamps, hops, selfPos ->
                        ContactSortContext(timestamps, hops, selfPos)
                    }
                // A single default context is enough because NAME and LAST_HEARD sorting does not
                // read presence, hops or position.
                ContactSortOrder.NAME, ContactSortOrder.LAST_HEARD ->
                    flowOf(ContactSortContext())
            }
        }

    /**
     * The filtered set for this tab: favorite/direct flags and the per-tab
     * category mask.
     *
     * Category semantics differ per tab:
     * - [ContactsTabCategory.CHAT] → `ContactCategory.CHAT` + `OTHER`
     * - [ContactsTabCategory.INFRASTRUCTURE] → `ContactCategory.INFRASTRUCTURE` only
     *
     * Sort is applied here so the rendered set is always ordered.
     */
    val filteredContacts: StateFlow<List<Contact>> =
        combine(
            contactListViewModel.dedupedContacts,
            contactListViewModel.directContactIds,
            _sortOrder,
            combine(_favoriteOnly, _directOnly) { fav, direct -> fav to direct },
            sortContext,
        ) { list, direct, order, toggles, sortCtx ->
            val (favorite, directFlag) = toggles
            // Checks run cheapest first: the favorite flag, then direct-id membership, then the
            // category mask. For example, a favorite contact of category OTHER with favoriteOnly
            // on is kept on the Chats tab, while on the Network tab it fails the mask and appears
            // only in mapSecondaryContacts.
            list
                .filter { c ->
                    if (favorite && !c.isFavorite) return@filter false
                    // direct is the latest emission of directContactIds, so a change to that set
                    // refilters the list even when no contact changed.
                    if (directFlag && c.id !in direct) return@filter false
                    // Per-tab category membership.
                    when (category) {
                        // The when over ContactsTabCategory is exhaustive, so adding a tab
                        // category will not compile until it has a mask here and in
                        // mapSecondaryContacts.
                        ContactsTabCategory.CHAT ->
                            c.category == ContactCategory.CHAT ||
                                c.category == ContactCategory.OTHER
                        ContactsTabCategory.INFRASTRUCTURE ->
                            c.category == ContactCategory.INFRASTRUCTURE
                    }
                }
                .sortContacts(order, sortCtx)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = emptyList(),
            )

    /**
     * Contacts OUTSIDE this tab's [category] — repeaters/room-servers on the Chats
     * tab, chat users + unclassified on the Network tab. These are shown only as
     * secondary map markers. The favorite and direct-only flags still apply; no
     * sorting is done.
     */
    val mapSecondaryContacts: StateFlow<List<Contact>> =
        combine(
            contactListViewModel.dedupedContacts,
            contactListViewModel.directContactIds,
            _showContactsOnMap,
            _favoriteOnly,
            _directOnly,
        ) { list, direct, showContacts, favorite, directFlag ->
            // showContacts only applies to the Network/INFRASTRUCTURE tab.
            if (category == ContactsTabCategory.INFRASTRUCTURE && !showContacts) {
                // The list is emptied before filtering. On the Chats tab this branch never
                // applies, so the toggle has no effect there.
                return@combine emptyList()
            }
            // For a contact of category CHAT, OTHER or INFRASTRUCTURE that passes both toggles,
            // this mask is the complement of the one in filteredContacts. Such a contact therefore
            // lands in exactly one of the two lists for a given tab.
            list.filter { c ->
                if (favorite && !c.isFavorite) return@filter false
                if (directFlag && c.id !in direct) return@filter false
                when (category) {
                    // On the Chats tab the secondary markers are the INFRASTRUCTURE contacts that
                    // filteredContacts excludes. The result keeps the order of dedupedContacts
                    // because no sort is applied.
                    ContactsTabCategory.CHAT ->
                        c.category == ContactCategory.INFRASTRUCTURE
                    ContactsTabCategory.INFRASTRUCTURE ->
                        c.category == ContactCategory.CHAT ||
                            c.category == ContactCategory.OTHER
                }
            }
        }
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = emptyList(),
            )
}
