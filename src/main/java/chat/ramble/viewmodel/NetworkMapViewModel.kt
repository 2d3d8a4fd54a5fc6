/*
 * Turns repository streams, the node manager's slots and the user's choices into StateFlows that
 * the map screen draws. The selected network, links toggle, tapped contact, phone position and
 * shown contact ids are each held in a mutable flow and feed the combine chains below. Choosing a
 * network or turning links off clears the tapped contact, so highlighted routes never outlive
 * their scope. The live data merges one per-node flow for each connected node on the selected
 * network, and links and routes switch to new repository queries through flatMapLatest whenever
 * their selection changes. Shared flows stop upstream work five seconds after the last collector
 * leaves.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.flow
import chat.ramble.domain.model.channelMapNodes
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ChannelHeard
import chat.ramble.domain.model.ChannelMapNode
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.channelHeard
import chat.ramble.util.currentTimeMs
import chat.ramble.domain.model.minuteTicks
import chat.ramble.domain.model.secondTicks
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.PathObservationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** State behind the network map: the contact dots, the live heard data of the connected nodes,
 *  and the links and routes of the selected network. */
class NetworkMapViewModel(
    internal val nodeManager: NodeManager,
    internal val contactRepository: ContactRepository,
    private val messageRepository: MessageRepository,
    private val activityRepository: ActivityRepository,
    private val contactListViewModel: ContactListViewModel,
    internal val pathObservationRepository: PathObservationRepository
) : BaseViewModel() {

    /** Marker colour per contact, by the connected node the contact is reached through. */
    val markerColorByContactId: StateFlow<Map<String, Int>> = nodeManager.slots
        .map { slots -> slots.mapNotNull { it.node?.id } }
        .distinctUntilChanged()
        .combine(contactListViewModel.viaNodeIdByContactId) { nodeIds, viaNodeIdByContactId ->
            viaNodeIdByContactId.mapNotNull { (contactId, nodeId) ->
                nodeIds.indexOf(nodeId).takeIf { it >= 0 }?.let { contactId to it }
            }.toMap()
        }
        .flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyMap()
        )
    /**
     * Null means no network is selected: nodes then shows contacts from every network, while live,
     * links and routes stay empty.
     */
    private val _selectedNetworkId = MutableStateFlow<String?>(null)
    val selectedNetworkId: StateFlow<String?> = _selectedNetworkId.asStateFlow()
    /**
     * The tapped contact is cleared on every call, even when the same id is set again.
     */
    fun setSelectedNetworkId(id: String?) {
        _selectedNetworkId.value = id
        // A selection scopes both links and routes, so last network's tapped link/route shouldn't
        // stay "selected" for a network it can no longer render.
        _selectedContactId.value = null
    }
    /** Whether the links and route overlays are drawn at all. Off by default; `links` and `routes`
     *  are gated on it. */
    private val _showLinks = MutableStateFlow(false)
    val showLinks: StateFlow<Boolean> = _showLinks.asStateFlow()
    /**
     * Turning links on leaves the tapped contact as it was; only turning them off clears it.
     */
    fun setShowLinks(show: Boolean) {
        _showLinks.value = show
        // Without links there is no route to highlight.
        if (!show) {
            _selectedContactId.value = null
        }
    }
    /** The tapped contact whose routes are highlighted; null = overview. */
    private val _selectedContactId = MutableStateFlow<String?>(null)
    val selectedContactId: StateFlow<String?> = _selectedContactId.asStateFlow()
    /**
     * The id is not checked against the selected network; routes filters paths by membership, so
     * an unrelated id just yields no routes.
     */
    fun setSelectedContactId(id: String?) { _selectedContactId.value = id }
    /** The phone's own position, kept in memory only. */
    internal val phonePosition = MutableStateFlow<GeoPosition?>(null)
    /**
     * Each call replaces the previous position; liveFor puts it in place of the stored position of
     * the node's own contact, but only once a position has been set.
     */
    fun setPhonePosition(latitude: Double, longitude: Double) {
        phonePosition.value = GeoPosition(
            latitude,
            longitude
        )
    }

    /**
     * Shared by nodes, links and every liveFor flow, so the contact list is observed once however
     * many nodes are connected.
     */
    internal val contacts = contactRepository.observeAll()
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList()
        )
    /** Network ids each contact is on, so the view scopes every decision by the selected network. */
    internal val netsByContact = contactRepository.observeNetworkIdsByContactId()
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyMap()
        )
    /** The contacts the map draws dots for, handed in by the map screen. Re-runs the nodes
     *  projection below on change. */
    private val shownContactIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * A contact is kept only if its id was handed in, it has a position, and either no network is
     * selected or netsByContact lists the selected network for it; once a network is selected, a
     * contact absent from netsByContact is dropped. minuteTicks hands ChannelMapNode a fresh time
     * each minute, and distinctUntilChanged drops results equal to the previous list.
     */
    val nodes: StateFlow<List<ChannelMapNode>> = combine(
        shownContactIds,
        contacts,
        _selectedNetworkId,
        netsByContact,
        minuteTicks()
    ) { shown, all, networkId, nets, now ->
        val ids = all.filter { contact ->
            contact.id in shown && contact.position != null &&
                (networkId == null || nets[contact.id]?.contains(networkId) == true)
        }.map { it.id }.toSet()
        channelMapNodes(ids, all, now)
    }.distinctUntilChanged { old, new -> old == new }
        .flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Duplicate ids collapse in the set.
     */
    fun setShownContactIds(ids: List<String>) {
        shownContactIds.value = ids.toSet()
    }

    /** (node id, network id, hex) of each connected node on the selected network. */
    private val connectedNodes: Flow<List<Triple<String, String, String>>> = combine(
        nodeManager.slots,
        _selectedNetworkId
    ) { slots, networkId ->
        if (networkId == null) {
            // No selected network means no receivers, so live falls back to EMPTY_HEARD.
            emptyList<Triple<String, String, String>>()
        } else {
            // Connected slots with a node on the selected network, in slot order.
            connectedReceivers(slots, networkId)
        }
    }.distinctUntilChanged()
    /** The live heard data of every connected node on the selected network, merged into one. */
    val live: StateFlow<ChannelHeard> = connectedNodes
        .flatMapLatest { receivers ->
            if (receivers.isEmpty()) {
                // combine over an empty list emits nothing, so an empty receiver list gets a
                // single EMPTY_HEARD instead.
                flowOf(EMPTY_HEARD)
            } else {
                // Each node's links and nodes are concatenated in receiver order with no merging,
                // so something heard by two connected nodes appears once per node.
                combine(receivers.map { (nodeId, networkId, hex) -> liveFor(nodeId, networkId, hex) }) { heards ->
                    ChannelHeard(heards.flatMap { it.paths }, heards.flatMap { it.pulses })
                }
            }
        }
        .distinctUntilChanged().flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), EMPTY_HEARD)

    /** Live heard data for one connected node on [networkId]: its recent messages and activity,
     *  the stored contacts and the phone's position, the network's neighbour edges and presence,
     *  and the node's relay fingerprints, refreshed every second. */
    internal fun liveFor(
        nodeId: String,
        networkId: String,
        contactHex: String
    ): Flow<ChannelHeard> {
        // Grouping edges by their from hex lets presence test with a key lookup whether a contact
        // is the source of any edge.
        val neighbors = contactRepository.observeNeighborEdges(networkId)
            .map { edges -> edges.groupBy { it.fromHex } }
        // A stored contact counts as heard when it has presence on this network or starts a
        // neighbour edge; the node's own contact is always excluded.
        val presence = combine(
            contactRepository.observePresenceByContactIdForNetwork(networkId),
            neighbors,
            contacts
        ) { presenceById, neighborsByHex, stored ->
            stored.filter { !it.hexUserId.equals(contactHex, ignoreCase = true) && (presenceById.containsKey(it.id) || neighborsByHex.containsKey(it.hexUserId)) }
                .map { c -> c.id to (presenceById[c.id] ?: ContactNetworkPresence(c.id, networkId)) }
                .toMap()
        }
        // The four inner sources are packed into Sources so the outer combine needs only four
        // flows. secondTicks re-runs channelHeard every second even when no data changed; its
        // value is ignored.
        return combine(
            combine(
                messageRepository.observeRecentForNode(nodeId, RECENT_LIMIT),
                activityRepository.observeForNode(nodeId),
                contacts,
                phonePosition
            ) { rawMessages, rawActivity, stored, origin ->
                Sources(
                    rawMessages,
                    rawActivity,
                    stored,
                    stored.find { it.hexUserId.equals(contactHex, ignoreCase = true) }?.let { self ->
                        if (origin != null) self.copy(position = origin) else self
                    }
                )
            },
            presence,
            contactRepository.observeRelayByteFingerprints(networkId, nodeId),
            secondTicks()
        ) { sources, heard, fingerprints, _ ->
            channelHeard(sources.messages, sources.activities, sources.contacts, sources.self, heard, fingerprints, currentTimeMs())
        }
    }

    /** The selected network's links while the links toggle is on, between contacts that have a
     *  position on that network. */
    val links: StateFlow<List<NetworkMapLink>> = combine(
        _selectedNetworkId,
        _showLinks
    ) { networkId, show -> if (show) networkId else null }
        .distinctUntilChanged()
        .flatMapLatest { netId ->
            if (netId == null) {
                // Links off or no network gives one empty list, and flatMapLatest cancels any
                // previous edge query.
                flowOf(emptyList<NetworkMapLink>())
            } else {
                // Contacts are keyed by id, limited to those that have a position and are listed
                // on netId.
                combine(
                    contactRepository.observeNeighborEdges(netId),
                    contacts,
                    netsByContact
                ) { edges, all, netsByContact ->
                    // An edge is kept only when both ends are contacts with a position on this
                    // network.
                    buildNetworkMapLinks(netId, edges, all.associate { it.hexUserId to netsByContact[it.id].orEmpty() }, all)
                }
            }
        }
        .flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The tapped contact's routes on the selected network. Empty when links are off, or no
     *  network or contact is selected. */
    val routes: StateFlow<List<NetworkMapPath>> = combine(
        _selectedNetworkId,
        _showLinks,
        _selectedContactId
    ) { networkId, show, contactId ->
        if (!show || networkId == null || contactId == null) null else networkId to contactId
    }.distinctUntilChanged()
        .flatMapLatest { selection ->
            // Links off, no network, or no tapped contact all give one empty list; otherwise the
            // tapped contact's routes over the network's inbound paths.
            flow<List<NetworkMapPath>> { NetworkMapRoutesFlatMap(this@NetworkMapViewModel)(this, selection) }
        }
        .flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Contacts on the selected contact's routes plus the contact itself, or null in the overview.
     *  Derives from `routes`, so it shares their liveness. */
    val involvedContactIds: StateFlow<Set<String>?> = combine(_selectedContactId, routes) { contactId, paths ->
        if (contactId != null) {
            // The tapped contact is added on its own, so it is in the set even when no route
            // matches.
            paths.flatMap { it.contactIds }.toSet() + contactId
        } else {
            // Null, rather than an empty set, tells the overview apart from a selection that has
            // no routes.
            null
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Carries the inner combine's results into the outer lambda; self is the node's own contact
     * with the phone position applied, or null when no stored contact has the node's hex as its
     * hex id.
     */
    internal data class Sources(
        val messages: List<Message>,
        val activities: List<ActivityRecord>,
        val contacts: List<Contact>,
        val self: Contact?
    )

    /**
     * Limits passed to the repository reads.
     */
    internal companion object {
        /** Recent messages read per node. */
        const val RECENT_LIMIT = 200

        /** Path observations read for the routes. */
        const val ROUTE_PATH_LIMIT = 5000
        // One shared empty value, used as the initial value of live and when no node is connected
        // on the selected network.
        val EMPTY_HEARD = ChannelHeard(emptyList(), emptyList())
    }
}
