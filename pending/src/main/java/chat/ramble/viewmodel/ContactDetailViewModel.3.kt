/*
 * Builds every stream the contact detail screen reads, starting from one contact id and the
 * injected repositories, node manager and preferences. Repository flows are turned into StateFlows
 * that run only while the screen is subscribed, and they feed combined flows for routes, packets,
 * metrics, pins and paths. All the path evidence (observed paths, traceroutes, saved and stored
 * paths and the neighbor graph) goes into the path diagrams and the MeshCore path section, which
 * are built in the init block. Property initializers run top to bottom before init, so a flow must
 * be declared above any flow that reads it.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ContactPin
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.DeviceMetricsSample
import chat.ramble.domain.model.EnvSeries
import chat.ramble.domain.model.HopDistributionBucket
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PacketDayCount
import chat.ramble.domain.model.PacketSummary
import chat.ramble.domain.model.PathTestMeta
import chat.ramble.domain.model.PinType
import chat.ramble.domain.model.PositionSample
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.model.isPathDiscoveryRecord
import chat.ramble.domain.model.packetHistoryStartMs
import chat.ramble.domain.model.parseRouteHops
import chat.ramble.domain.model.reDeriveAtPendingDeadline
import chat.ramble.domain.preferences.UnitPreferences
import chat.ramble.domain.relay.ConfirmedTraceObservation
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.NeighborGraph
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.RelayCountBubble
import chat.ramble.domain.relay.availableReturnLegChoices
import chat.ramble.domain.relay.buildRelayCountBubbles
import chat.ramble.domain.relay.buildRepeaterSightings
import chat.ramble.domain.relay.inboundDirectsThrough
import chat.ramble.domain.relay.inboundSegmentsThrough
import chat.ramble.domain.relay.isRelayCountContact
import chat.ramble.domain.relay.normalizeOutboundPath
import chat.ramble.domain.relay.outboundDirectsThrough
import chat.ramble.domain.relay.outboundSegmentsThrough
import chat.ramble.domain.relay.rankInboundPaths
import chat.ramble.domain.relay.rankOutboundPaths
import chat.ramble.domain.relay.resolveMeshCoreHopsForPaths
import chat.ramble.domain.relay.suggestOutboundPaths
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.AprsDigipeaterRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactPinRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.DeviceMetricsHistoryRepository
import chat.ramble.domain.repository.EnvironmentMetricsHistoryRepository
import chat.ramble.domain.repository.HopSampleRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.domain.repository.PositionHistoryRepository
import chat.ramble.domain.repository.StoredPathObservation
import chat.ramble.util.currentTimeMs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch

// Part of the view model for a contact's detail screen. This section sets up the
// flows and state that the screen observes, built from the repositories and the
// manager passed into the constructor.
@OptIn(ExperimentalCoroutinesApi::class)
class ContactDetailViewModel(
    private val contactId: String,
    private val activityRepository: ActivityRepository,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val nodeRepository: NodeRepository,
    private val networkRepository: NetworkRepository,
    private val nodeManager: NodeManager,
    private val deviceMetricsHistoryRepository: DeviceMetricsHistoryRepository,
    private val positionHistoryRepository: PositionHistoryRepository,
    private val environmentMetricsHistoryRepository: EnvironmentMetricsHistoryRepository,
    private val hopSampleRepository: HopSampleRepository,
    private val pathObservationRepository: PathObservationRepository,
    private val unitPreferences: UnitPreferences,
    private val traceroutePeekStore: TraceroutePeekStore,
    // APRS digipeater role badge repo. Null on platforms without it.
    private val aprsDigipeaterRepository: AprsDigipeaterRepository? = null,
    // App-state store for the per-contact DM retry policy and the
    // digipeaters an APRS callsign's DMs are routed through. Null on
    // platforms without it.
    private val appStateRepository: AppStateRepository? = null,
    // Channel roster, used to name channels in packet rows and pin options.
    private val channelRepository: ChannelRepository? = null,
    // Pins store. Null on platforms without the repo wired.
    private val contactPinRepository: ContactPinRepository? = null,
    // Per-network channel roster, for the pin channel picker.
    private val networkChannelRepository: NetworkChannelRepository? = null,
) : BaseViewModel() {

    // APRS digipeater role badge. Bound lazily, for `aprs:` contacts
    // with a repo wired, to this contact's own callsign; otherwise it stays null.
    // WhileSubscribed(5s) tears down the listener once the detail screen leaves.
    private val digipeaterRole by lazy {
        // The repo is copied into a local val so the null check smart-casts; a nullable
        // constructor property read twice would not narrow reliably.
        val repo = aprsDigipeaterRepository
        if (repo != null && contactId.startsWith("aprs:")) {
            // Only the part after the prefix is passed on, so "aprs:ABC" queries the role of
            // "ABC".
            repo.observeRole(contactId.removePrefix("aprs:"))
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
        } else {
            // Contacts that are not APRS, or builds with no repo, get a constant null flow, so the
            // badge never appears.
            MutableStateFlow(null)
        }
    }

    /**
     * Non-null when [contactId] is a synthesized trace contact id for an
     * unknown repeater; such a contact is built from the reference itself.
     */
    private val unknownRepeater: UnknownRepeaterRef? =
        UnknownRepeaterRef.fromTraceContactId(contactId)

    /**
     * An unknown-repeater id has no stored row, so a fixed flow holding the synthesized contact
     * stands in for the repository and never changes.
     */
    val contact: StateFlow<Contact?> = if (unknownRepeater != null) {
        MutableStateFlow(unknownRepeater.traceContact())
    } else {
        contactRepository.observeById(contactId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    }

    /**
     * Shared by the superseded lookup, relay presences, hop resolution and node placement, so the
     * repository is queried once for all of them.
     */
    val contacts: StateFlow<List<Contact>> = contactRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // For a provisional contact id, the contact that has since replaced it.
    private val supersededBy: StateFlow<Contact?> = run {
        // The suffix is null for ids that are not provisional; for a provisional id like
        // "p:x:AB12" it becomes "ab12", lowercased so the match ignores case.
        val provisionalSuffix = contactId.takeIf { Contact.isProvisionalId(it) }
            ?.substringAfterLast(":")
            ?.lowercase()
        // Captured outside the flow, so the previous match survives between emissions and across
        // resubscriptions, and each result is handed back to the resolver on the next emission.
        var lastMatch: Contact? = null
        contactRepository.observeById(contactId)
            .combine(contacts) { current, allContacts ->
                supersededByResolver(
                    provisionalSuffix,
                    lastMatch,
                    current,
                    allContacts,
                ).also { lastMatch = it }
            }
            .distinctUntilChanged { a, b -> a?.id == b?.id }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    }

    /**
     * An unknown repeater gets exactly one synthetic presence on the network named by its
     * reference, so network-scoped flows below still have a network to query.
     */
    private val presences: StateFlow<List<ContactNetworkPresence>> = if (unknownRepeater != null) {
        MutableStateFlow(
            listOf(
                ContactNetworkPresence(
                    contactId,
                    unknownRepeater.networkId,
                ),
            ),
        )
    } else {
        // Presences drive most network-scoped queries below; their order matters because the first
        // entry is treated as the primary presence and the saved outbound path.
        contactRepository.observePresences(contactId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    }

    // Contact ids that hop resolution is restricted to, derived from this
    // contact's presences and every contact's network ids.
    private val restrictToContactIds: StateFlow<Set<String>?> =
        combine(
            presences,
            contactRepository.observeNetworkIdsByContactId(),
        ) { presenceList, networkIdsByContactId -> restrictToContactIdsResolver(presenceList, networkIdsByContactId) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Network labels for the contact's presences, shown instead of raw network ids.
    private val networkLabelsByPresenceId: StateFlow<Map<String, String>> =
        combine(
            presences,
            networkRepository.observeAll(),
        ) { presenceList, networkList -> networkLabelsResolver(presenceList, networkList) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // Preferred route for this contact, from the contact, its presences and
    // the node slots.
    private val preferredRouteSource: Flow<Pair<String, String>?> =
        combine(
            contact,
            presences,
            nodeManager.slots,
        ) { current, list, slots -> preferredRouteResolver(current, list, slots) }

    /**
     * The shared StateFlow serves the node name, self id and connection flows, while the DM retry
     * policy reads preferredRouteSource directly and so runs its own copy of the combine.
     */
    private val preferredRoute: StateFlow<Pair<String, String>?> =
        preferredRouteSource.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Short name and network name of the node behind the preferred route.
    private val nodeShortName: StateFlow<String> =
        combine(
            preferredRoute,
            nodeManager.slots,
        ) { route, slots -> nodeShortNameResolver(route, slots) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    /**
     * Empty string until a route and slot resolve, matching the short-name default above.
     */
    private val nodeNetworkName: StateFlow<String> =
        combine(
            preferredRoute,
            nodeManager.slots,
        ) { route, slots -> nodeNetworkNameResolver(route, slots) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    // Contact id of the local node behind the preferred route; null until known.
    private val myContactId: StateFlow<String?> =
        combine(
            preferredRoute,
            nodeManager.slots,
        ) { route, slots -> myContactIdResolver(route, slots) }
            .distinctUntilChanged()
            .map { selfKey -> selfContactIdFor(selfKey) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // The local node's own contact, looked up from [myContactId].
    private val selfContact: StateFlow<Contact?> =
        myContactId
            .flatMapLatest { selfId ->
                if (selfId == null) flowOf(null) else contactRepository.observeById(selfId)
            }
            .distinctUntilChanged { a, b -> a?.id == b?.id && a?.avatarLabel == b?.avatarLabel }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Recent activity scoped to this contact across every network it's reachable on.
    private val recentActivity: StateFlow<List<ActivityRecord>> =
        activityRepository.observeRecentForContact(contactId, 200)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Traceroute records for this contact.
    private val contactTraceroutes: StateFlow<List<ActivityRecord>> =
        activityRepository.observeRecentTraceroutesForContact(contactId, 200)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Traceroute rows for this contact, re-derived when a pending one passes
    // its 90-second deadline.
    private val recentTraceroutes: StateFlow<List<ChatItem.Traceroute>> =
        contactTraceroutes.combine(contact) { records, c -> recentTraceroutesResolver(records, c) }
            .map { derived -> tracerouteItems(derived) }
            .let { reDeriveAtPendingDeadline(it, 90_000L) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Ping history derived from the contact's recent activity.
    private val recentPings: StateFlow<List<ChatItem.Ping>> =
        recentActivity
            .map { records -> recentPingsResolver(records) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Per-day packet counts for this contact since the packet-history start. */
    private val packetHistory: StateFlow<List<PacketDayCount>> =
        activityRepository.observePacketDaysForContact(
            contactId,
            packetHistoryStartMs(currentTimeMs()),
        ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // The 10 most recent messages from this contact.
    private val recentMessages: StateFlow<List<Message>> =
        messageRepository.observeRecentFromContact(contactId, 10)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Channel names keyed by channel id; empty without a channel repository.
    private val channelNames: Flow<Map<String, String>> =
        (channelRepository?.observeAll() ?: flowOf(emptyList()))
            .map { channels -> channels.associate { it.id.value to it.name } }
            .distinctUntilChanged()

    // Parsed packet rows from the contact's activity joined with its recent messages.
    private val recentPackets: StateFlow<List<PacketSummary>> =
        combine(
            recentActivity,
            recentMessages,
            channelNames,
            contact.map { it?.avatarLabel ?: "" }.distinctUntilChanged(),
        ) { activity, messages, channels, recipientLabel ->
            recentPacketsResolver(activity, messages, channels, recipientLabel)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Mapped on the collector's dispatcher because, unlike most derived flows here, it has no
     * flowOn.
     */
    private val deviceMetricsHistory: StateFlow<List<DeviceMetricsSample>> =
        deviceMetricsHistoryRepository.observeForContact(contactId)
            .map { rows -> deviceMetricsSamples(rows) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Environment-sensor history, with temperatures in the user's chosen unit.
    private val environmentMetricsHistory: StateFlow<List<EnvSeries>> =
        environmentMetricsHistoryRepository.observeForContact(contactId)
            .combine(unitPreferences.temperatureUnit) { rows, temperatureUnit ->
                environmentMetricsResolver(rows, temperatureUnit)
            }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Start of the 7-day hop window, floored to a day boundary.
    private val hopWindowSinceMs: Long =
        86_400_000L * ((currentTimeMs() - 604_800_000L) / 86_400_000L)

    /**
     * The window start is computed once at construction and is not moved later. For example, now =
     * 999,995,200,000 ms minus 604,800,000 gives 999,390,400,000, which divided by 86,400,000
     * gives 11,567 and times 86,400,000 gives 999,388,800,000, the start of that day.
     */
    private val hopDistribution: StateFlow<List<HopDistributionBucket>> =
        hopSampleRepository.observeForContact(contactId, hopWindowSinceMs)
            .map { rows -> hopDistributionResolver(rows) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Relay-count bubbles for relay-count contacts: this contact's relay
    // sightings in path observations from its networks over the last 30 days.
    private val relayCounts: StateFlow<List<RelayCountBubble>> = flow<List<RelayCountBubble>> {
        // A one-shot computation: it waits for the first non-null contact, emits a single list and
        // then completes, so later contact or presence changes do not refresh it until the flow
        // restarts after the 5-second teardown.
        val c = contact.filterNotNull().first()
        // Unknown repeaters and contacts that are not relay-count contacts get an empty list
        // without touching path history.
        if (unknownRepeater != null || !isRelayCountContact(c)) {
            emit(emptyList()); return@flow
        }
        // Reads the presences once from the repository instead of the presences StateFlow, so only
        // the networks known at that moment are used.
        val ids = contactRepository.observePresences(contactId).first().map { it.networkId }
        // No networks means no observations to scan, so it emits empty rather than querying with
        // an empty id list.
        if (ids.isEmpty()) {
            emit(emptyList()); return@flow
        }
        // 2,592,000,000 ms is 30 days, matching the window used for stored path observations
        // below.
        val since = currentTimeMs() - 2_592_000_000L
        val history = pathObservationRepository.getForNetworksSince(ids, since)
        // Sightings are built for every contact and then looked up by this contact's id; a missing
        // key gives an empty list, so the bubbles are built from nothing.
        val sightings = buildRepeaterSightings(history, contactRepository.getAll())[contactId]
            ?: emptyList()
        // Exactly one emission reaches the StateFlow, replacing its empty initial value.
        emit(buildRelayCountBubbles(sightings))
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // This contact's pins; empty without a pin store.
    private val pins: StateFlow<List<ContactPin>> =
        (contactPinRepository?.observeForContact(contactId) ?: flowOf(emptyList()))
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Pin type derived from the contact's pins.
    private val pinType: StateFlow<PinType?> =
        pins.map { list -> pinTypeResolver(list) }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Channels this contact can be pinned in, across its networks; empty
    // without a per-network channel roster.
    private val pinChannelOptions: StateFlow<List<PinChannelOption>> =
        networkChannelRepository?.let { repo ->
            combine(
                presences.map { list -> list.map { it.networkId } }
                    .distinctUntilChanged()
                    .flatMapLatest { networkIds -> pinChannelsFlow(networkIds, repo) },
                recentMessages.map { messages -> cachedChannelIds(messages) }
                    .distinctUntilChanged(),
                pins,
                channelNames,
                networkRepository.observeAll()
                    .map { networks -> networks.associate { it.id to it.name } }
                    .distinctUntilChanged(),
            ) { networkChannels, cachedIds, pinList, names, networkNames ->
                pinChannelOptionsResolver(networkChannels, cachedIds, pinList, names, networkNames)
            }
                .flowOn(Dispatchers.Default)
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
        } ?: MutableStateFlow(emptyList())

    // GPS position history for this contact.
    private val positionHistory: StateFlow<List<PositionSample>> =
        positionHistoryRepository.observeForContact(contactId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * False while the contact is still loading, so MeshCore-only UI stays hidden until the contact
     * arrives.
     */
    private val isMeshCore: StateFlow<Boolean> = contact.map { currentContact ->
        currentContact?.protocol == NodeProtocol.MESHCORE
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * distinctUntilChanged keeps slot updates that leave the connection state unchanged from
     * waking the discovery flags below.
     */
    private val isConnected: StateFlow<Boolean> =
        combine(
            preferredRoute,
            nodeManager.slots,
        ) { route, slots -> isConnectedResolver(route, slots) }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // Stored DM retry policy; STANDARD without an app-state store.
    private val dmRetryPolicyKey: StateFlow<String> =
        run {
            // The constructor property is a val, so the null check smart-casts it in the else
            // branch; with no store the policy is fixed at STANDARD and never changes.
            if (appStateRepository == null) flowOf(MeshCoreDmRetryPolicy.STANDARD.storageValue)
            else combine(
                appStateRepository.observe(AppStateKeys.meshCoreDmRetries(contactId)),
                preferredRouteSource,
            ) { raw, route -> dmRetryPolicyKeyResolver(raw, route) }
                .flatMapLatest { stored -> dmRetryPolicyFlow(stored, appStateRepository) }
                .map { raw -> dmRetryStorageValue(raw) }
        }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                MeshCoreDmRetryPolicy.STANDARD.storageValue,
            )

    /**
     * Lists every policy in enum declaration order, which is the order offered to the user.
     */
    private val dmRetryPolicies: List<MeshCoreDmRetryPolicy> = MeshCoreDmRetryPolicy.entries

    /**
     * Fixed explanatory text shown with the retry policy choices.
     */
    private val dmRetryAirtimeNote: String =
        "Extra retries use more airtime. Each try is sent again over the mesh, and a flood try is relayed by every repeater that hears it."

    // Whether a flood discovery can be offered, from the contact, the
    // connection state and the preferred route.
    private val floodDiscoveryAvailable: StateFlow<Boolean> =
        combine(
            contact,
            isConnected,
            preferredRoute.flatMapLatest { route -> floodRouteFlow(route) },
        ) { c, connected, flood ->
            floodDiscoveryResolver(c, connected, flood)
        }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // Whether path discovery can be offered, from the contact and the
    // connection state.
    private val pathDiscoveryAvailable: StateFlow<Boolean> =
        combine(
            contact,
            isConnected,
        ) { c, connected -> pathDiscoveryResolver(c, connected) }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // The contact's primary presence; null while none is known.
    private val primaryPresence: StateFlow<ContactNetworkPresence?> =
        presences
            .map { list -> list.firstOrNull() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // The saved outbound path: the stored DM digipeaters for `aprs:`
    // contacts, otherwise taken from the contact's presences.
    private val savedOutboundPath: Flow<List<String>?> =
        when {
            // APRS contacts keep their DM digipeater path in app state rather than on a presence,
            // so the two sources are chosen by id prefix.
            contactId.startsWith("aprs:") -> {
                // With no app-state store, APRS contacts have no saved path and emit null.
                if (appStateRepository != null) {
                    // If observe gives no flow, the Elvis falls back to a single null so
                    // downstream combines still get a value.
                    appStateRepository
                        .observe(AppStateKeys.aprsDmDigipeaters(contactId))
                        ?.map { raw -> digipeatersFrom(raw) }
                        ?: flowOf(null)
                } else {
                    flowOf(null)
                }
            }

            else -> {
                // Only the first presence counts; a contact with no presences yields null, which
                // the consumers treat as no saved path.
                presences.map { list -> list.firstOrNull()?.outboundPath }
            }
        }.distinctUntilChanged()

    // The local node on the same network as the viewed contact.
    private val selfNodeOnPrimaryNetwork: StateFlow<Node?> =
        combine(presences, nodeManager.slots) { presenceList, slots -> selfNodeResolver(presenceList, slots) }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Neighbor graph built from paths observed on the contact's networks.
    private val neighborGraph: StateFlow<NeighborGraph> =
        presences
            .map { list -> list.map { it.networkId } }
            .distinctUntilChanged()
            .flatMapLatest { networkIds -> neighborPathsFlow(networkIds) }
            .map { paths -> neighborGraphFrom(paths) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), NeighborGraph.EMPTY)

    // Presences of relays seen on the contact's networks, keyed by contact id.
    private val relayPresenceByContactId:
        StateFlow<Map<String, ContactNetworkPresence>> =
        combine(
            presences
                .map { list -> list.map { it.networkId } }
                .distinctUntilChanged()
                .flatMapLatest { networkIds -> relayPresencesFlow(networkIds) },
            neighborGraph,
            contacts,
            selfNodeOnPrimaryNetwork,
        ) { relayPresences,
            graph,
            currentContacts,
            selfNode,
            ->
            relayPresenceResolver(
                relayPresences,
                graph,
                currentContacts,
                selfNode,
            )
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // Timestamped paths observed on the contact's networks.
    private val networkPathObservations: StateFlow<List<TimestampedPath>> =
        combine(contact, presences) { current, presenceList -> Pair(current, presenceList) }
            .distinctUntilChanged()
            .flatMapLatest { (current, presenceList) -> networkPathsFlow(current, presenceList) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Path corpus derived from the network path observations.
    internal val meshCorePathCorpus: StateFlow<MeshCorePathCorpus> =
        networkPathObservations
            .map { observations -> MeshCorePathCorpus.build(observations) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MeshCorePathCorpus.EMPTY)

    // Paths of this contact's own DMs.
    private val ownPathObservations: StateFlow<List<TimestampedPath>> =
        messageRepository.observeMeshCorePathsForContact(contactId, 200)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Path segments through this contact, from the network path observations.
    private val segmentPathObservations: StateFlow<List<TimestampedPath>> =
        combine(contact, networkPathObservations) { c, observations -> segmentPathsResolver(c, observations) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Stored path observations for this contact from the last 30 days.
    private val storedPathObservations: StateFlow<List<StoredPathObservation>> =
        pathObservationRepository.observeForContact(
            contactId,
            currentTimeMs() - 2_592_000_000L,
        ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * distinctUntilChanged stops repeated emissions of the same stored rows from re-running the
     * merges that read this split.
     */
    private val storedInboundPaths: Flow<List<TimestampedPath>> =
        storedPathObservations
            .map { rows -> storedInbound(rows) }
            .distinctUntilChanged()

    /**
     * Same as the inbound split, but feeding the outbound confirmed paths and the combined
     * evidence.
     */
    private val storedOutboundPaths: Flow<List<TimestampedPath>> =
        storedPathObservations
            .map { rows -> storedOutbound(rows) }
            .distinctUntilChanged()

    // Own DM paths and segment paths, merged with the stored inbound paths.
    private val contactPathObservations: StateFlow<List<TimestampedPath>> =
        combine(
            ownPathObservations,
            segmentPathObservations,
            storedInboundPaths,
        ) { own, segments, stored ->
            mergePathObservations(own + segments, stored)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Traceroute records on the contact's networks.
    private val networkTraceroutes: StateFlow<List<ActivityRecord>> =
        presences
            .map { list -> list.map { it.networkId } }
            .distinctUntilChanged()
            .flatMapLatest { networkIds -> networkTraceroutesFlow(networkIds) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // The contact's traceroute records that can confirm an outbound path.
    private val outboundTraceRecords: StateFlow<List<ActivityRecord>> =
        contactTraceroutes
            .map { records -> outboundTraces(records) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Inbound paths from traceroutes: MeshCore return legs, or the contact's
    // own traceroute inbound legs plus network segments through the contact,
    // merged with the stored inbound paths.
    private val tracerouteInboundPaths: StateFlow<List<TimestampedPath>> =
        combine(
            contact,
            contactTraceroutes,
            networkTraceroutes,
            storedInboundPaths,
        ) { c, contactTraces, networkTraces, stored ->
            if (c == null) return@combine emptyList<TimestampedPath>()
            // For MeshCore only the trace return legs are used, so stored inbound paths and
            // network segments do not enter this flow; they arrive later through
            // contactPathObservations.
            if (c.protocol == NodeProtocol.MESHCORE) {
                return@combine contactTraces.mapNotNull { record -> meshCoreTraceReturnLeg(record, c) }
            }
            // Only TRACEROUTE records give a direct inbound leg; other record types in the
            // contact's traceroutes are ignored.
            val direct = contactTraces.asSequence()
                .filter { record -> record.packetType == ActivityType.TRACEROUTE }
                .mapNotNull { record -> tracerouteInboundLeg(record) }
                .toList()
            // Inbound legs of every traceroute on the contact's networks are narrowed to the
            // segments that pass through this contact's hex id.
            val segments = inboundSegmentsThrough(
                networkTraces.mapNotNull { record -> tracerouteInboundLeg(record) },
                c.hexUserId,
                c.protocol,
            )
            // Direct legs and segments are merged with the stored inbound paths into one
            // observation list.
            mergePathObservations(direct + segments, stored)
        }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                emptyList(),
            )

    // Outbound segments through this contact from other nodes' traceroutes
    // (for MeshCore, only repeaters, using path-test candidate routes).
    private val outboundSegmentPaths: StateFlow<List<TimestampedPath>> =
        combine(contact, networkTraceroutes) { c, traces ->
            if (c == null) return@combine emptyList<TimestampedPath>()
            // MeshCore non-repeaters cannot relay, so they get no segments; other protocols take
            // segments from any contact.
            val meshCore = c.protocol == NodeProtocol.MESHCORE
            if (meshCore && c.role != ContactRole.REPEATER) return@combine emptyList<TimestampedPath>()
            // The contact's own traceroutes are left out so only paths from other nodes that run
            // through this contact count as segments.
            val paths = traces.asSequence()
                .filter { record -> record.fromContactId != contactId }
                .mapNotNull { record ->
                    if (meshCore) {
                        /**
                         * A MeshCore path test counts only if it was sent from here and got a
                         * round trip, so unanswered tests never confirm a route.
                         */
                        if (!record.isOutgoing || record.roundTripMs == null) return@mapNotNull null
                        /**
                         * Records without parseable path-test metadata or without a candidate
                         * route are dropped.
                         */
                        val candidate = PathTestMeta.fromJson(record.payloadJson)?.candidateOutbound
                            ?: return@mapNotNull null
                        /**
                         * An empty candidate would give an empty path, so it is skipped.
                         */
                        if (candidate.isEmpty()) return@mapNotNull null
                        /**
                         * Hops are lowercased so segment matching against the contact's hex id
                         * ignores case.
                         */
                        TimestampedPath(candidate.map { it.lowercase() }, record.timestampMs)
                    } else {
                        // Other protocols take the outbound leg straight from the traceroute
                        // record.
                        tracerouteOutboundLeg(record)
                    }
                }
                .toList()
            // The candidate paths are narrowed to the parts that pass through this contact.
            outboundSegmentsThrough(paths, c.hexUserId, c.protocol)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                emptyList(),
            )

    // Confirmed outbound paths: the saved path first, then outgoing traceroute
    // legs and segments merged with the stored outbound paths.
    private val outboundConfirmedPaths: StateFlow<List<TimestampedPath>> =
        combine(
            contact,
            contactTraceroutes,
            savedOutboundPath,
            outboundSegmentPaths,
            storedOutboundPaths,
        ) { c, traces, saved, segments, stored ->
            if (c == null) return@combine emptyList<TimestampedPath>()
            // The protocol decides both how a trace leg is read and whether a saved path is
            // included.
            val meshCore = c.protocol == NodeProtocol.MESHCORE
            // Only outgoing TRACEROUTE records can confirm an outbound route.
            val traced = traces.asSequence()
                .filter { record -> record.packetType == ActivityType.TRACEROUTE && record.isOutgoing }
                .mapNotNull { record ->
                    if (meshCore) {
                        meshCoreTraceOutboundLeg(record, c)
                    } else {
                        // For other protocols the hops come from the record's route data,
                        // lowercased for comparison.
                        val routeHops = parseRouteHops(record.routeData)
                        val hops = routeHops.map { it.hexId.lowercase() }
                        // A broadcast hop means the route is not a real path.
                        if (hops.any { it == "ffffffff" }) return@mapNotNull null
                        // An empty route only counts as proof of a direct link when a round trip
                        // was measured; an empty route with no round trip is dropped.
                        if (hops.isEmpty() && record.roundTripMs == null) return@mapNotNull null
                        // One SNR per hop, plus the target SNR, is appended as the final entry.
                        TimestampedPath(hops, record.timestampMs, routeHops.map { it.snrDb } + record.targetSnr)
                    }
                }
                .toList()
            // A saved path is used only for MeshCore or APRS and only if it is still non-empty
            // after normalization; it gets the largest possible timestamp and is put in front of
            // the merged list.
            val savedPaths = saved
                ?.takeIf { (meshCore || c.protocol == NodeProtocol.APRS) && it.isNotEmpty() }
                ?.let { normalizeOutboundPath(it, c) }
                ?.takeIf { it.isNotEmpty() }
                ?.let { listOf(TimestampedPath(it, Long.MAX_VALUE)) }
                ?: emptyList()
            // Stored paths are normalized the same way as the saved path so that equal routes
            // compare equal in the merge.
            val normalizedStored = stored.map { path -> path.copy(hops = normalizeOutboundPath(path.hops, c)) }
            // The saved path is placed ahead of the merged list, so it stays first however the
            // merge orders the rest.
            savedPaths + mergePathObservations(traced + segments, normalizedStored)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                emptyList(),
            )

    // Direct (one-hop) inbound and outbound paths through this contact; for
    // MeshCore only repeaters have them.
    private val directPaths: StateFlow<Pair<List<TimestampedPath>, List<TimestampedPath>>> =
        combine(
            contact,
            networkPathObservations,
            networkTraceroutes,
        ) { c, observations, traces ->
            if (c == null) return@combine emptyList<TimestampedPath>() to emptyList<TimestampedPath>()
            // The same repeater-only rule as the outbound segments keeps MeshCore clients out of
            // the direct-path view.
            val meshCore = c.protocol == NodeProtocol.MESHCORE
            if (meshCore && c.role != ContactRole.REPEATER) {
                return@combine emptyList<TimestampedPath>() to emptyList<TimestampedPath>()
            }
            // MeshCore inbound directs come from the network's observed paths, while other
            // protocols use the inbound legs of network traceroutes.
            val inbound = if (meshCore) {
                observations
            } else {
                traces.mapNotNull { record -> tracerouteInboundLeg(record) }
            }
            // This mirrors the outbound filtering in outboundSegmentPaths; a change to which
            // records count should be made in both places.
            val outbound = traces.asSequence()
                .filter { record -> record.fromContactId != contactId }
                .mapNotNull { record ->
                    if (meshCore) {
                        /**
                         * Only outgoing path tests with a measured round trip and a non-empty
                         * candidate route are used.
                         */
                        if (!record.isOutgoing || record.roundTripMs == null) return@mapNotNull null
                        val candidate = PathTestMeta.fromJson(record.payloadJson)?.candidateOutbound
                            ?.takeIf { it.isNotEmpty() }
                            ?: return@mapNotNull null
                        /**
                         * Hops are lowercased to match the case used by the segment flow above.
                         */
                        TimestampedPath(candidate.map { it.lowercase() }, record.timestampMs)
                    } else {
                        tracerouteOutboundLeg(record)
                    }
                }
                .toList()
            // The pair holds inbound directs first and outbound directs second, which is the order
            // the combined evidence unpacks.
            inboundDirectsThrough(inbound, c.hexUserId, c.protocol) to
                outboundDirectsThrough(outbound, c.hexUserId, c.protocol)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                Pair(emptyList(), emptyList()),
            )

    // In-flight path tests.
    private val activeTests = MutableStateFlow<Map<String, String>>(emptyMap())

    // Path test statuses, keyed by test.
    private val _testStatuses = MutableStateFlow<Map<String, PathTestStatus>>(emptyMap())

    /**
     * Runs after all property initializers above, so every flow it combines already exists; the
     * properties assigned here are declared elsewhere in the class and are set exactly once, in
     * this order.
     */
    init {
        // Bundles the five inputs of the MeshCore path section into one value so that the
        // section's combine stays within four arguments.
        pathEvidence = combine(
            primaryPresence,
            contactPathObservations,
            outboundTraceRecords,
            neighborGraph,
            outboundSegmentPaths,
        ) { presence, observations, traces, graph, outboundSegments ->
            PathEvidence(
                presence = presence,
                observations = observations,
                traceRecords = traces,
                graph = graph,
                outboundSegments = outboundSegments,
            )
        }

        // Groups the inputs for hop resolution: the contact list, the restriction set, relay
        // presences and the path corpus.
        resolutionInputs = combine(
            contacts,
            restrictToContactIds,
            relayPresenceByContactId,
            meshCorePathCorpus,
        ) { allContacts, restrict, presenceMap, corpus ->
            ResolutionInputs(
                contacts = allContacts,
                restrict = restrict,
                relayPresence = presenceMap,
                corpus = corpus,
            )
        }

        // Re-subscribes to hop labels only when the protocol itself changes, not on every contact
        // update.
        hopLabels = contact
            .map { it?.protocol }
            .distinctUntilChanged()
            .flatMapLatest { protocol -> hopLabelsFlow(protocol) }

        // The resolver's key is de-duplicated before flatMapLatest, so the corpus is reloaded only
        // when the key changes and an earlier load is cancelled.
        diagramCorpus = combine(
            contact,
            presences,
        ) { current, presenceList ->
            diagramCorpusResolver(current, presenceList)
        }
            .distinctUntilChanged()
            .flatMapLatest { key -> diagramCorpusFlow(key) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MeshCorePathCorpus.EMPTY)

        // The inner combine chooses the inbound evidence by protocol, and the outer one adds the
        // saved path, the diagram corpus and the direct paths; shareIn with replay 1 lets both
        // path flows below share one computation.
        combinedFlowEvidence = combine(
            combine(
                contact,
                contactPathObservations,
                tracerouteInboundPaths,
                outboundConfirmedPaths,
                hopLabels,
            ) { c, observations, tracerouteInbound, outbound, labels ->
                val inbound = when (c?.protocol) {
                    // MeshCore merges trace return legs with the observed paths, since neither
                    // source alone covers every inbound route.
                    NodeProtocol.MESHCORE -> mergePathObservations(tracerouteInbound, observations)
                    // APRS uses only the observed paths; traceroute inbound paths are not
                    // consulted.
                    NodeProtocol.APRS -> observations
                    else -> tracerouteInbound
                }
                // A null contact still produces evidence, with the protocol treated as the else
                // case above.
                CombinedFlowEvidence(c, inbound, outbound, labels)
            },
            savedOutboundPath,
            diagramCorpus,
            directPaths,
        ) { evidence, saved, corpus, direct ->
            combinedEvidenceOuterResolver(evidence, saved, corpus, direct)
        }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .shareIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), replay = 1)

        // Node placement depends on the contacts, the local node and the distance unit, then on
        // the restriction set and corpus, and is reused by both the collapsed and expanded flows.
        flowNodePlacer = combine(
            combine(
                contact,
                contacts,
                selfNodeOnPrimaryNetwork,
                unitPreferences.distanceUnit,
            ) { c, cs, self, unit -> placerResolver(c, cs, self, unit) },
            restrictToContactIds,
            meshCorePathCorpus,
        ) { placement, restrict, corpus ->
            placerOuterResolver(placement, restrict, corpus)
        }

        // The collapsed flow passes false and no neighbors, then adds distances from the shared
        // placement; it starts as PathFlow.EMPTY.
        combinedPathFlow = combinedFlowEvidence
            .map { evidence -> toFlow(evidence, false, emptyList()) }
            .combine(flowNodePlacer) { pathFlow, placement ->
                withDistances(pathFlow, placement)
            }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PathFlow.EMPTY)

        // Neighbors are de-duplicated so that unrelated graph emissions do not rebuild the
        // expanded flow.
        contactNeighbors = combine(contact, neighborGraph, selfNodeOnPrimaryNetwork) { c, g, self ->
            contactNeighborsResolver(c, g, self)
        }.distinctUntilChanged()

        // The expanded flow passes true with the neighbors and keeps the placement next to the
        // flow, so the map can be built from the same pair without placing the nodes twice.
        expandedPlaced = combine(combinedFlowEvidence, contactNeighbors) { evidence, neighbors ->
            toFlow(evidence, true, neighbors)
        }
            .combine(flowNodePlacer) { pathFlow, placement -> Pair(withDistances(pathFlow, placement), placement) }
            .flowOn(Dispatchers.Default)
            .shareIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), replay = 1)

        // Drops the placement and exposes only the expanded flow as state.
        expandedPathFlow = expandedPlaced
            .map { (pathFlow, _) -> pathFlow }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PathFlow.EMPTY)

        // The map starts as null and is only re-emitted when the derived value actually changes.
        expandedPathMap = expandedPlaced
            .map { placed -> pathMapFor(placed) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

        // MeshCore only: ranks inbound, outbound and suggested path candidates,
        // resolves their hops and lists each candidate's return-leg choices.
        pathSectionState = combine(
            contact,
            pathEvidence,
            resolutionInputs,
            _testStatuses,
        ) { c, evidence, inputs, statuses ->
            if (c == null || c.protocol != NodeProtocol.MESHCORE) return@combine ContactPathSectionState.EMPTY
            // The current time is read once per emission, so every ranking in one pass uses the
            // same clock.
            val now = currentTimeMs()
            val presence = evidence.presence
            // A missing presence or inbound path becomes an empty list, which also becomes the
            // return path for outbound candidates.
            val inboundPath = presence?.inboundPath ?: emptyList()
            // An empty saved path counts as none, which also drives the final flag of the state.
            val savedOutbound = presence?.outboundPath
                ?.takeIf { it.isNotEmpty() }
                ?.let { normalizeOutboundPath(it, c) }
            // Each confirmed outbound trace needs a round trip; the path-test candidate is
            // preferred, and without metadata only repeaters or path-discovery records fall back
            // to the parsed route hops.
            val tracedOutbound = evidence.traceRecords.mapNotNull { record ->
                val roundTripMs = record.roundTripMs ?: return@mapNotNull null
                val candidate = PathTestMeta.fromJson(record.payloadJson)?.candidateOutbound
                    ?: run {
                        if (c.role != ContactRole.REPEATER && !isPathDiscoveryRecord(record)) {
                            return@mapNotNull null
                        }
                        parseRouteHops(record.routeData).map { it.hexId }
                    }
                // The candidate is normalized the same way as the saved path before ranking.
                ConfirmedTraceObservation(normalizeOutboundPath(candidate, c), record.timestampMs, roundTripMs)
            }
            // Segments have no round trip, so they carry null and only add evidence of a route.
            val segmentOutbound = evidence.outboundSegments.mapNotNull { path ->
                val hops = normalizeOutboundPath(path.hops, c)
                if (hops.isEmpty()) null else ConfirmedTraceObservation(hops, path.timestampMs, null)
            }
            val outboundObservations = tracedOutbound + segmentOutbound
            // Return legs need a round trip too; a non-repeater's leg gets the target hex in
            // front, for example target "ab" with return leg ["cd","ef"] becomes ["ab","cd","ef"].
            val returnObservations = evidence.traceRecords.mapNotNull { record ->
                val roundTripMs = record.roundTripMs ?: return@mapNotNull null
                val meta = PathTestMeta.fromJson(record.payloadJson)
                val returnLeg = if (meta != null) {
                    if (c.role == ContactRole.REPEATER) meta.returnLeg else listOf(meta.targetHex) + meta.returnLeg
                } else {
                    // Without metadata only a repeater's parsed route-back data is used; for other
                    // roles the record is skipped.
                    if (c.role != ContactRole.REPEATER) return@mapNotNull null
                    parseRouteHops(record.routeBackData).map { it.hexId }
                }
                if (returnLeg.isEmpty()) null else ConfirmedTraceObservation(returnLeg, record.timestampMs, roundTripMs)
            }
            // Inbound ranking reads the observations, the presence's inbound path, the current
            // time and the confirmed return legs.
            val inbound = rankInboundPaths(evidence.observations, inboundPath, now, returnObservations)
            val outbound = rankOutboundPaths(savedOutbound, outboundObservations)
            // Suggestions are derived from the ranked inbound and outbound paths plus the neighbor
            // graph around this contact's hex id.
            val suggested = suggestOutboundPaths(inbound, outbound, evidence.graph, null, c.hexUserId, now)
            val candidates = inbound + outbound + suggested
            // All candidates are resolved in one call, in the order inbound, outbound, suggested.
            val resolved = resolveMeshCoreHopsForPaths(
                candidates.map { it.displayHops },
                inputs.contacts,
                inputs.restrict,
                inputs.relayPresence,
                c.id,
                inputs.corpus,
            )
            // Results are paired with candidates by position, so the resolved list has to keep the
            // candidates' order and length; a repeated candidate id keeps the last pairing.
            val resolvedHops = candidates.indices.associate { index -> candidates[index].id to resolved[index] }
            // Inbound candidates are reversed to get the forward direction and use their own hops
            // as the return path; for example, inbound [a,b] gives forward [b,a] and return [a,b],
            // while outbound candidates keep their hops and return over the presence's inbound
            // path.
            val returnLegChoices = candidates.associate { candidate ->
                val forward = if (candidate.direction == PathDirection.INBOUND) {
                    candidate.hops.reversed()
                } else {
                    candidate.hops
                }
                val returnPath = if (candidate.direction == PathDirection.INBOUND) candidate.hops else inboundPath
                candidate.id to availableReturnLegChoices(forward, c, returnPath)
            }
            // The last argument tells the screen whether a saved outbound path exists.
            ContactPathSectionState(
                inbound,
                outbound,
                suggested,
                resolvedHops,
                returnLegChoices,
                statuses,
                savedOutbound != null,
            )
        }
            .flowOn(Dispatchers.Default)
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                ContactPathSectionState.EMPTY,
            )

        // Tracks in-flight tests against the outbound trace records.
        viewModelScope.launch {
            // Launched in viewModelScope, so this collection lasts as long as the view model and
            // keeps the outbound trace records subscribed even when no screen observes them.
            combine(activeTests, outboundTraceRecords) { tests, traces -> activeTestsResolver(tests, traces) }
                .collect { update -> applyActiveTestUpdate(update) }
        }

        // Starts empty when the view model is created.
        unobservedLinksMemo = emptyList()

        // Keyed on the contact id alone, so the badge flow restarts only when the id changes, not
        // on other contact updates.
        outboundPathBadge = contact
            .map { it?.id }
            .distinctUntilChanged()
            .flatMapLatest { id -> outboundPathBadgeFlow(id) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    }
}
