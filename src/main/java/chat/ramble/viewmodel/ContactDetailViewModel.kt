/*
 * Labels an activity record's hop count, from path-test metadata when present, else from the
 * stored outbound and return routes.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.transformLatest
import chat.ramble.domain.model.NeighborEdge
import chat.ramble.domain.relay.MeshCoreHopResolution
import chat.ramble.domain.relay.ContactPathCandidate
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.PathTestMeta
import chat.ramble.domain.model.parseRouteHops
import chat.ramble.connection.NodeManager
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
import chat.ramble.domain.model.PinType
import chat.ramble.domain.model.PositionSample
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.model.isPathDiscoveryRecord
import chat.ramble.domain.model.packetHistoryStartMs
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
import androidx.lifecycle.viewModelScope
import chat.ramble.domain.relay.PathFlowMap
import chat.ramble.domain.relay.PathFlowNeighbor
import chat.ramble.domain.relay.TraceSegment
import kotlin.Pair
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.mapLatest
import chat.ramble.protocol.aprs.DigipeaterRole
import kotlinx.coroutines.withTimeoutOrNull
import chat.ramble.domain.model.RouteHop
import chat.ramble.domain.model.formatBetween
import chat.ramble.domain.model.isDiscoveredPathRecord
import chat.ramble.domain.relay.buildCombinedPathFlow
import chat.ramble.domain.relay.withLinkDistances
import android.app.Application
import chat.ramble.domain.relay.PathFlowNode
import chat.ramble.domain.relay.PathFlowNodeKind
import chat.ramble.domain.relay.PathFlowTraceRoute
import chat.ramble.domain.relay.ReturnLegChoice
import chat.ramble.domain.relay.TraceHopChoice
import chat.ramble.domain.relay.buildTracePlan
import chat.ramble.domain.relay.contactForHex
import chat.ramble.domain.relay.meshCoreContactsMatchingPathByte
import chat.ramble.domain.relay.widenPathHops
import kotlinx.coroutines.withContext
import chat.ramble.domain.relay.PathFlowLink
import chat.ramble.domain.relay.PathLinkEnd
import chat.ramble.domain.relay.PathLinkHistory
import chat.ramble.domain.relay.PathLinkObservation
import chat.ramble.domain.relay.buildPathLinkHistory
import chat.ramble.domain.relay.unobservedLinks
import chat.ramble.domain.relay.TracePlan
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import chat.ramble.domain.model.DistanceUnit
import chat.ramble.domain.model.GeoPosition

fun traceHopCountLabel(record: ActivityRecord): String {
    val meta = PathTestMeta.fromJson(record.payloadJson)
    // For example, outbound [a, b], return [c] and target d give 2 + 1 + 1 = 4.
    val hopCount = if (meta != null) {
        // Outbound and return hops, plus the target when it is not already the last outbound hop.
        meta.candidateOutbound.size +
            meta.returnLeg.size +
            if (meta.targetHex.isNotEmpty() &&
                meta.candidateOutbound.lastOrNull() != meta.targetHex
            ) 1 else 0
    } else {
        parseRouteHops(record.routeData).size +
            parseRouteHops(record.routeBackData).size
    }
    // Only exactly one is singular, so zero reads "0 hops".
    return if (hopCount == 1) "1 hop" else "$hopCount hops"
}

// Part of the view model for a contact's detail screen. This section sets up the
// flows and state that the screen observes, built from the repositories and the
// manager passed into the constructor.
@OptIn(ExperimentalCoroutinesApi::class)
class ContactDetailViewModel(
    internal val contactId: String,
    internal val activityRepository: ActivityRepository,
    internal val messageRepository: MessageRepository,
    internal val contactRepository: ContactRepository,
    private val nodeRepository: NodeRepository,
    private val networkRepository: NetworkRepository,
    internal val nodeManager: NodeManager,
    internal val deviceMetricsHistoryRepository: DeviceMetricsHistoryRepository,
    internal val positionHistoryRepository: PositionHistoryRepository,
    internal val environmentMetricsHistoryRepository: EnvironmentMetricsHistoryRepository,
    private val hopSampleRepository: HopSampleRepository,
    internal val pathObservationRepository: PathObservationRepository,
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
    /**
     * Row caps for repository queries and the debounce used when rebuilding the diagram corpus.
     */
    internal companion object {
        /**
         * Caps the outbound traceroute records scanned for this contact, which become the
         * confirmed outbound paths.
         */
        const val CONFIRMED_TRACE_SCAN_LIMIT = 200
        const val CONTACT_PATH_HISTORY_LIMIT = 200
        const val DIAGRAM_ROUTE_CORPUS_DEBOUNCE_MS = 500L
        /**
         * Caps the network-wide path rows read for the diagram corpus. This is much larger than
         * the contact-level caps because it covers every node seen, not just this contact.
         */
        const val DIAGRAM_ROUTE_CORPUS_LIMIT = 5000
        const val NETWORK_TRACE_SCAN_LIMIT = 500
        const val PATH_CORPUS_LIMIT = 1000
        const val PATH_DISCOVERY_STATUS_KEY = "discovery"
        const val PATH_TEST_TIMEOUT_MS = 90000L
    }

    /**
     * Bundles a lookup that maps a flow node to its position and contact with the distance unit to
     * display in.
     */
    class FlowNodePlacement(
        val placeOf: (PathFlowNode) -> Pair<GeoPosition?, Contact?>,
        val unit: DistanceUnit
    ) {
        /**
         * Calls placeOf on every use and keeps only the position, dropping the contact.
         */
        val positionOf: (PathFlowNode) -> GeoPosition? = { placeOf(it).first }
    }

    /** Cache key: the route is compared by value, the flow and graph by identity. */
    private class UnobservedLinksKey(
        val route: PathFlowTraceRoute,
        val flow: PathFlow,
        val graph: NeighborGraph,
        val localHex: String?,
        val contactHex: String?
    ) {
        /**
         * Because flow and graph compare by identity, a key built from a freshly rebuilt but equal
         * graph never matches an older key.
         */
        override fun equals(other: Any?): Boolean =
            other is UnobservedLinksKey &&
                route == other.route && flow === other.flow && graph === other.graph &&
                localHex == other.localHex && contactHex == other.contactHex

        /**
         * Hashing only the route stays consistent with equals, since equal keys always have equal
         * routes; keys that differ only in flow, graph or hex share a hash and are told apart by
         * equals.
         */
        override fun hashCode(): Int = route.hashCode()
    }

    /** The MeshCore path section: ranked candidates with their hop resolutions, return legs and test states. */
    data class ContactPathSectionState(
        val inbound: List<ContactPathCandidate>,
        val outbound: List<ContactPathCandidate>,
        val suggestions: List<ContactPathCandidate>,
        val resolutionsByCandidateId: Map<String, List<MeshCoreHopResolution>>,
        val returnOptionsByCandidateId: Map<String, List<ReturnLegChoice>>,
        val testStatusByCandidateId: Map<String, PathTestStatus>,
        val hasSavedOutbound: Boolean,
    ) {
        companion object {
            val EMPTY = ContactPathSectionState(
                emptyList(), emptyList(), emptyList(), emptyMap(), emptyMap(), emptyMap(), false,
            )
        }
    }

    data class PathEvidence(
        val presence: ContactNetworkPresence?,
        val observations: List<TimestampedPath>,
        val traceRecords: List<ActivityRecord>,
        val graph: NeighborGraph,
        val outboundSegments: List<TimestampedPath>
    )

    data class ResolutionInputs(
        val contacts: List<Contact>,
        val restrict: Set<String>?,
        val relayPresence: Map<String, ContactNetworkPresence>,
        val corpus: MeshCorePathCorpus
    )

    /** Inbound and outbound path evidence for one contact, with labels, saved paths and the path corpus. */
    data class CombinedFlowEvidence(
        val contact: Contact?,
        val inbound: List<TimestampedPath>,
        val outbound: List<TimestampedPath>,
        val labels: Map<String, String>,
        val saved: List<String>? = null,
        val corpus: MeshCorePathCorpus = MeshCorePathCorpus.EMPTY
    )

    /**
     * The contact and selfNode may be null.
     */
    data class PlacerInputs(
        val contact: Contact?,
        val all: List<Contact>,
        val selfNode: Node?,
        val unit: DistanceUnit
    )

    // APRS digipeater role badge. Bound lazily, for `aprs:` contacts
    // with a repo wired, to this contact's own callsign; otherwise it stays null.
    // WhileSubscribed(5s) tears down the listener once the detail screen leaves.
    val digipeaterRole by lazy {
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
    val unknownRepeater: UnknownRepeaterRef? =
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
    val supersededBy: StateFlow<Contact?> = run {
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
    val presences: StateFlow<List<ContactNetworkPresence>> = if (unknownRepeater != null) {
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
        ) { presenceList, networkIdsByContactId -> restrictToContactIds(presenceList, networkIdsByContactId) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Network labels for the contact's presences, shown instead of raw network ids.
    val networkLabelsByPresenceId: StateFlow<Map<String, String>> =
        combine(
            presences,
            networkRepository.observeAll(),
        ) { presenceList, networkList -> networkLabelsByPresenceId(presenceList, networkList) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // Preferred route for this contact, from the contact, its presences and
    // the node slots.
    private val preferredRouteSource: Flow<Pair<String, String>?> =
        combine(
            contact,
            presences,
            nodeManager.slots,
        ) { current, list, slots -> preferredRouteSource(current, list, slots) }

    /**
     * The shared StateFlow serves the node name, self id and connection flows, while the DM retry
     * policy reads preferredRouteSource directly and so runs its own copy of the combine.
     */
    private val preferredRoute: StateFlow<Pair<String, String>?> =
        preferredRouteSource.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Short name and network name of the node behind the preferred route.
    val nodeShortName: StateFlow<String> =
        combine(
            preferredRoute,
            nodeManager.slots,
        ) { route, slots -> nodeShortName(route, slots) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    /**
     * Empty string until a route and slot resolve, matching the short-name default above.
     */
    val nodeNetworkName: StateFlow<String> =
        combine(
            preferredRoute,
            nodeManager.slots,
        ) { route, slots -> nodeNetworkName(route, slots) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    // Contact id of the local node behind the preferred route; null until known.
    private val myContactId: StateFlow<String?> =
        combine(
            preferredRoute,
            nodeManager.slots,
        ) { route, slots -> myContactId(route, slots) }
            .distinctUntilChanged()
            .let { selfKeys -> flow { selfKeys.collect(PairIdCollector(this, this@ContactDetailViewModel)) } }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // The local node's own contact, looked up from [myContactId].
    val selfContact: StateFlow<Contact?> =
        myContactId
            .flatMapLatest { selfId ->
                if (selfId == null) flowOf(null) else contactRepository.observeById(selfId)
            }
            .distinctUntilChanged { a, b -> a?.id == b?.id && a?.avatarLabel == b?.avatarLabel }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Recent activity scoped to this contact across every network it's reachable on.
    val recentActivity: StateFlow<List<ActivityRecord>> =
        activityRepository.observeRecentForContact(contactId, 200)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Traceroute records for this contact.
    private val contactTraceroutes: StateFlow<List<ActivityRecord>> =
        activityRepository.observeRecentTraceroutesForContact(contactId, 200)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Traceroute rows for this contact, re-derived when a pending one passes
    // its 90-second deadline.
    val recentTraceroutes: StateFlow<List<ChatItem.Traceroute>> =
        ContactDetailTraceroutesFlow(contactTraceroutes.combine(contact) { records, c -> recentTraceroutes(records, c) })
            .reDeriveAtPendingDeadline(90_000L)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Ping history derived from the contact's recent activity.
    val recentPings: StateFlow<List<ChatItem.Ping>> =
        ContactDetailPingsFlow(flow { recentActivity.collect(PingRecordCollector(this)) })
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * This is recomputed from the current time on every read, so the value moves forward as time
     * passes rather than being fixed.
     */
    val packetHistoryStartMs: Long
        get() = packetHistoryStartMs(currentTimeMs())

    /** Per-day packet counts for this contact since the packet-history start. */
    val packetHistory: StateFlow<List<PacketDayCount>> =
        activityRepository.observePacketDaysForContact(
            contactId,
            packetHistoryStartMs(currentTimeMs()),
        ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // The 10 most recent messages from this contact.
    val recentMessages: StateFlow<List<Message>> =
        messageRepository.observeRecentFromContact(contactId, 10)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Channel names keyed by channel id; empty without a channel repository.
    val channelNames: Flow<Map<String, String>> =
        ContactDetailChannelNamesFlow(channelRepository?.observeAll() ?: flowOf(emptyList()))
            .distinctUntilChanged()

    // Parsed packet rows from the contact's activity joined with its recent messages.
    val recentPackets: StateFlow<List<PacketSummary>> =
        combine(
            recentActivity,
            recentMessages,
            channelNames,
            contact.mapNotNull { it?.protocol }.distinctUntilChanged(),
        ) { activity, messages, channels, protocol ->
            recentPackets(activity, messages, channels, protocol)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Mapped on the collector's dispatcher because, unlike most derived flows here, it has no
     * flowOn.
     */
    val deviceMetricsHistory: StateFlow<List<DeviceMetricsSample>> =
        ContactDetailSortedMetricsFlow(deviceMetricsHistoryRepository.observeForContact(contactId))
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Environment-sensor history, with temperatures in the user's chosen unit.
    val environmentMetricsHistory: StateFlow<List<EnvSeries>> =
        environmentMetricsHistoryRepository.observeForContact(contactId)
            .combine(unitPreferences.temperatureUnit) { rows, temperatureUnit ->
                rows.environmentMetricsHistory(temperatureUnit)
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
    val hopDistribution: StateFlow<List<HopDistributionBucket>> =
        ContactDetailHopDistributionFlow(hopSampleRepository.observeForContact(contactId, hopWindowSinceMs))
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Relay-count bubbles for relay-count contacts: this contact's relay
    // sightings in path observations from its networks over the last 30 days.
    val relayCounts: StateFlow<List<RelayCountBubble>> = flow<List<RelayCountBubble>> {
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
    val pins: StateFlow<List<ContactPin>> =
        (contactPinRepository?.observeForContact(contactId) ?: flowOf(emptyList()))
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Pin type derived from the contact's pins.
    val pinType: StateFlow<PinType?> =
        ContactDetailPinTypeFlow(pins)
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Channels this contact can be pinned in, across its networks; empty
    // without a per-network channel roster.
    val pinChannelOptions: StateFlow<List<PinChannelOption>> =
        networkChannelRepository?.let { repo ->
            combine(
                presences.map { list -> list.map { it.networkId } }
                    .distinctUntilChanged()
                    .flatMapLatest { networkIds -> pinChannelsFlow(networkIds, repo) },
                LastChannelPostsFlow(presences, this@ContactDetailViewModel)
                    .distinctUntilChanged(),
                pins,
                channelNames,
                networkRepository.observeAll()
                    .map { networks -> networks.associate { it.id to it.name } }
                    .distinctUntilChanged(),
            ) { networkChannels, cachedIds, pinList, names, networkNames ->
                buildPinChannelOptions(networkChannels, cachedIds, pinList, names, networkNames)
            }
                .flowOn(Dispatchers.Default)
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
        } ?: MutableStateFlow(emptyList())

    // GPS position history for this contact.
    val positionHistory: StateFlow<List<PositionSample>> =
        positionHistoryRepository.observeForContact(contactId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * False while the contact is still loading, so MeshCore-only UI stays hidden until the contact
     * arrives.
     */
    val isMeshCore: StateFlow<Boolean> = contact.map { currentContact ->
        currentContact?.protocol == NodeProtocol.MESHCORE
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * distinctUntilChanged keeps slot updates that leave the connection state unchanged from
     * waking the discovery flags below.
     */
    val isConnected: StateFlow<Boolean> =
        combine(
            preferredRoute,
            nodeManager.slots,
        ) { route, slots -> slots.any { it.isConnected && it.node?.id == route?.second } }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // Stored DM retry policy; STANDARD without an app-state store.
    val dmRetryPolicyKey: StateFlow<String> =
        run {
            // The constructor property is a val, so the null check smart-casts it in the else
            // branch; with no store the policy is fixed at STANDARD and never changes.
            if (appStateRepository == null) flowOf(MeshCoreDmRetryPolicy.STANDARD.storageValue)
            else combine(
                appStateRepository.observe(AppStateKeys.meshCoreDmRetries(contactId)),
                preferredRouteSource,
            ) { raw, route -> raw dmRetryPolicyKeyPair route }
                .transformLatest<Pair<String?, Pair<String, String>?>, String?> { stored ->
                    flatMapLatestDmRetryPolicy(appStateRepository, stored)
                }
                .mapDmRetryPolicyFlow()
        }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                MeshCoreDmRetryPolicy.STANDARD.storageValue,
            )

    /**
     * Lists every policy in enum declaration order, which is the order offered to the user.
     */
    val dmRetryPolicies: List<MeshCoreDmRetryPolicy> = MeshCoreDmRetryPolicy.entries

    /**
     * Fixed explanatory text shown with the retry policy choices.
     */
    val dmRetryAirtimeNote: String =
        "Extra retries use more airtime. Each try is sent again over the mesh, and a flood try is relayed by every repeater that hears it."

    // Whether a flood discovery can be offered, from the contact, the
    // connection state and the preferred route.
    val floodDiscoveryAvailable: StateFlow<Boolean> =
        combine(
            contact,
            isConnected,
            preferredRoute.flatMapLatest { route ->
                route?.let { nodeManager.getProtocol(it.second)?.meshcore?.pathHashMode } ?: flowOf(null)
            },
        ) { c, connected, flood ->
            floodDiscoveryAvailable(c, connected, flood)
        }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // Whether path discovery can be offered, from the contact and the
    // connection state.
    val pathDiscoveryAvailable: StateFlow<Boolean> =
        combine(
            contact,
            isConnected,
        ) { c, connected -> pathDiscoveryAvailable(c, connected) }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // The contact's primary presence; null while none is known.
    internal val primaryPresence: StateFlow<ContactNetworkPresence?> =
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
                    SplitCsvFlow(appStateRepository.observe(AppStateKeys.aprsDmDigipeaters(contactId)))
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
        combine(presences, nodeManager.slots) { presenceList, slots -> SelfNodeOnPrimaryNetworkAction()(presenceList, slots) }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Neighbor graph built from paths observed on the contact's networks.
    private val neighborGraph: StateFlow<NeighborGraph> =
        presences
            .map { list -> list.map { it.networkId } }
            .distinctUntilChanged()
            .flatMapLatest { networkIds -> NeighborGraphFlow(neighborPathsFlow(networkIds)) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), NeighborGraph.EMPTY)

    // Presences of relays seen on the contact's networks, keyed by contact id.
    internal val relayPresenceByContactId:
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
            relayPresenceByContactId(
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
        ContactDetailPathCorpusFlow(networkPathObservations)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MeshCorePathCorpus.EMPTY)

    // Paths of this contact's own DMs.
    private val ownPathObservations: StateFlow<List<TimestampedPath>> =
        messageRepository.observeMeshCorePathsForContact(contactId, 200)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Path segments through this contact, from the network path observations.
    private val segmentPathObservations: StateFlow<List<TimestampedPath>> =
        combine(contact, networkPathObservations) { c, observations ->
            c?.let { inboundSegmentsThrough(observations, it.hexUserId, it.protocol) }.orEmpty()
        }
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
        ContactDetailInboundPathsFlow(storedPathObservations)
            .distinctUntilChanged()

    /**
     * Same as the inbound split, but feeding the outbound confirmed paths and the combined
     * evidence.
     */
    private val storedOutboundPaths: Flow<List<TimestampedPath>> =
        ContactDetailOutboundPathsFlow(storedPathObservations)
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
            .map { records -> records.filter(ActivityRecord::isOutgoing) }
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
    val activeTests = MutableStateFlow<Map<String, String>>(emptyMap())

    // Path test statuses, keyed by test.
    internal val _testStatuses = MutableStateFlow<Map<String, PathTestStatus>>(emptyMap())

    private val pathEvidence: Flow<PathEvidence>

    private val resolutionInputs: Flow<ResolutionInputs>

    private val hopLabels: Flow<Map<String, String>>

    private val diagramCorpus: StateFlow<MeshCorePathCorpus>

    private val combinedFlowEvidence: SharedFlow<CombinedFlowEvidence>

    private val flowNodePlacer: Flow<FlowNodePlacement>

    val combinedPathFlow: StateFlow<PathFlow>

    private val contactNeighbors: Flow<List<PathFlowNeighbor>>

    private val expandedPlaced: SharedFlow<Pair<PathFlow, FlowNodePlacement>>

    val expandedPathFlow: StateFlow<PathFlow>

    val expandedPathMap: StateFlow<PathFlowMap?>

    val pathSectionState: StateFlow<ContactPathSectionState>

    private var unobservedLinksMemo: List<Pair<UnobservedLinksKey, List<TraceSegment>>> = emptyList()

    val outboundPathBadge: StateFlow<OutboundPathBadge?>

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
            .flatMapLatest { protocol ->
                if (protocol == null) flowOf(emptyMap())
                else combine(contacts, relayPresenceByContactId) { all, presence -> hopLabels(protocol, all, presence) }
            }

        // The resolver's key is de-duplicated before flatMapLatest, so the corpus is reloaded only
        // when the key changes and an earlier load is cancelled.
        diagramCorpus = combine(
            contact,
            presences,
        ) { current, presenceList ->
            diagramNetworkId(current, presenceList)
        }
            .distinctUntilChanged()
            .flatMapLatest { key -> diagramCorpusFlatMap(key) }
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
            combineFlowEvidence(evidence, saved, corpus, direct)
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
            ) { c, cs, self, unit -> placerInputs(c, cs, self, unit) },
            restrictToContactIds,
            meshCorePathCorpus,
        ) { placement, restrict, corpus ->
            flowNodePlacer(placement, restrict, corpus)
        }

        // The collapsed flow passes false and no neighbors, then adds distances from the shared
        // placement; it starts as PathFlow.EMPTY.
        combinedPathFlow = combinedFlowEvidence
            .map { evidence -> evidence.toFlow(false, emptyList()) }
            .combine(flowNodePlacer) { pathFlow, placement ->
                pathFlow.withDistances(placement)
            }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PathFlow.EMPTY)

        // Neighbors are de-duplicated so that unrelated graph emissions do not rebuild the
        // expanded flow.
        contactNeighbors = combine(contact, neighborGraph, selfNodeOnPrimaryNetwork) { c, g, self ->
            contactNeighbors(c, g, self)
        }.distinctUntilChanged()

        // The expanded flow passes true with the neighbors and keeps the placement next to the
        // flow, so the map can be built from the same pair without placing the nodes twice.
        expandedPlaced = combine(combinedFlowEvidence, contactNeighbors) { evidence, neighbors ->
            evidence.toFlow(true, neighbors)
        }
            .combine(flowNodePlacer) { pathFlow, placement -> Pair(pathFlow.withDistances(placement).withTapTargets(), placement) }
            .flowOn(Dispatchers.Default)
            .shareIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), replay = 1)

        // Drops the placement and exposes only the expanded flow as state.
        expandedPathFlow = expandedPlaced
            .map { (pathFlow, _) -> pathFlow }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PathFlow.EMPTY)

        // The map starts as null and is only re-emitted when the derived value actually changes.
        expandedPathMap = PathPlacementMapFlow(expandedPlaced)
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
            combine(activeTests, outboundTraceRecords) { tests, traces -> tests to traces }
                .collect(TestResultCollector(this@ContactDetailViewModel))
        }

        // Starts empty when the view model is created.
        unobservedLinksMemo = emptyList()

        // Keyed on the contact id alone, so the badge flow restarts only when the id changes, not
        // on other contact updates.
        outboundPathBadge = contact
            .map { it?.id }
            .distinctUntilChanged()
            .flatMapLatest { outboundPathBadgeFlow() }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    }

    val isUnknownRepeater: Boolean get() = unknownRepeater != null

    // Uses the current route if known, otherwise waits up to 3 s for the source to emit one.
    private suspend fun resolvePreferredRoute(): Pair<String, String>? =
        preferredRoute.value ?: withTimeoutOrNull(3000L) { preferredRouteSource.filterNotNull().first() }

    fun savePins(type: PinType, conversationKeys: Set<String>) {
        val repository = contactPinRepository ?: return
        launchQuietly("savePins") {
            // The whole set is handed over in one call; an empty set clears this pin type.
            SavePinsAction(repository, this@ContactDetailViewModel, type, conversationKeys)()
        }
    }

    /**
     * Set the MeshCore outbound path. [pathHex] holds one hex byte per hop; only the first two
     * characters of each entry are parsed and entries that don't parse become 0.
     *
     * No-op if no MeshCore device is attached.
     */
    fun setOutboundPath(pathHex: List<String>) {
        // The check runs at call time, before the coroutine launches.
        if (unknownRepeater != null) return
        viewModelScope.launch {
            val route = resolvePreferredRoute()
            val protocol = route?.second?.let { nodeManager.getProtocol(it) } ?: return@launch
            val meshcore = protocol.meshcore ?: return@launch
            // The array always has one byte per entry, so bad entries still take a slot. For
            // example, ["1a", " -1 ", "zz", "abc"] becomes 0x1A, 0xFF, 0x00, 0xAB. "-1" parses to
            // -1 and is masked to 0xFF, "zz" fails and becomes 0, and "abc" is cut to "ab".
            val bytes = ByteArray(pathHex.size) { i ->
                pathHex[i].trim().take(2).toIntOrNull(16)?.and(0xFF)?.toByte() ?: 0
            }
            meshcore.setContactOutboundPath(contactId, bytes)
        }
    }

    /**
     * Set this contact's mute state. Muting also marks the messages from this contact as read.
     */
    fun setMuted(muted: Boolean) {
        if (unknownRepeater != null) return
        viewModelScope.launch {
            contactRepository.setMuted(contactId, muted)
            // Only muting marks the contact's messages as read; unmuting leaves read state
            // unchanged.
            if (muted) messageRepository.markReadFromContact(contactId)
        }
    }

    /**
     * Persist the MeshCore DM retry policy parsed from [storageValue].
     */
    fun setDmRetryPolicy(storageValue: String) {
        if (unknownRepeater != null) return
        val repository = appStateRepository ?: return
        // The stored value is the policy's storageValue, not the raw input. Whatever fromStorage
        // returns for an unrecognised string is what gets persisted.
        val policy = MeshCoreDmRetryPolicy.fromStorage(storageValue)
        launchQuietly("Set DM retry policy") {
            SetDmRetryPolicyAction(repository, this@ContactDetailViewModel, policy)()
        }
    }

    /**
     * Clear the contact's outbound path. APRS contacts are handled through the app state
     * repository; for others the path is reset on the MeshCore device of the preferred route.
     */
    fun resetOutboundPath() {
        if (unknownRepeater != null) return
        val current = contact.value
        // A null contact is not APRS, so it falls through to the MeshCore reset below.
        if (current?.protocol == NodeProtocol.APRS) {
            val repository = appStateRepository ?: return
            viewModelScope.launch {
                resetOutboundPath(repository, this@ContactDetailViewModel)
            }
            // This return keeps an APRS contact from also reaching the device reset.
            return
        }
        viewModelScope.launch {
            val route = resolvePreferredRoute()
            // If no route arrives within the wait in resolvePreferredRoute, or no protocol or
            // meshcore is found, the reset is skipped without any error.
            val protocol = route?.second?.let { nodeManager.getProtocol(it) } ?: return@launch
            val meshcore = protocol.meshcore ?: return@launch
            meshcore.resetContactPath(contactId)
        }
    }

        fun sendFloodDiscovery() {
            viewModelScope.launch {
                // Only the second component of the preferred route is used, as the node id. With
                // no route, or no meshcore handle for that node, the send is skipped silently.
                val (_, nodeId) = resolvePreferredRoute() ?: return@launch
                val meshcore = nodeManager.getProtocol(nodeId)?.meshcore ?: return@launch
                meshcore.sendFloodDiscovery(contactId)
            }
        }

        fun sendPathDiscovery() {
            viewModelScope.launch {
                val (_, nodeId) = resolvePreferredRoute() ?: return@launch
                val meshcore = nodeManager.getProtocol(nodeId)?.meshcore ?: return@launch
                // A null result ends the coroutine before anything is recorded.
                val resultHex = meshcore.sendPathDiscovery(contactId) ?: return@launch
                // The peek store is started only when a contact is loaded, but trackTest below
                // runs either way.
                contact.value?.let { traceroutePeekStore.begin(it, resultHex) }
                trackTest("discovery", resultHex)
            }
        }

        private fun tracerouteInboundLeg(record: ActivityRecord): TimestampedPath? {
            if (record.packetType != ActivityType.TRACEROUTE) return null
            // An outgoing record's inbound leg is its route-back data, and an incoming record's
            // inbound leg is its route data.
            val legHops =
                parseRouteHops(if (record.isOutgoing) record.routeBackData else record.routeData)
            val hopList = legHops.map { it.hexId.lowercase() }
            // A ffffffff hop anywhere rejects the whole leg.
            if ("ffffffff" in hopList) return null
            // An empty leg still counts as a direct path, except for an outgoing record with no
            // round-trip time.
            if (hopList.isEmpty() && record.isOutgoing && record.roundTripMs == null) return null
            // rxSnr is appended as the final link; for example, hops [a1, b2] with SNRs [5, null]
            // and rxSnr 7 give [5, null, 7].
            return TimestampedPath(
                hops = hopList,
                timestampMs = record.timestampMs,
                linkSnrDb = legHops.map { it.snrDb } + record.rxSnr,
            )
        }

        /** Return leg of our traceroute, read from the route-back data. */
        private fun meshCoreTraceReturnLeg(
            record: ActivityRecord,
            contact: Contact,
        ): TimestampedPath? {
            // Requires an outgoing traceroute that has a round-trip time and route-back hops, and
            // at least one known SNR.
            if (record.packetType != ActivityType.TRACEROUTE || !record.isOutgoing) return null
            record.roundTripMs ?: return null
            val legHops = parseRouteHops(record.routeBackData)
            if (legHops.isEmpty()) return null
            if (record.rxSnr == null && legHops.all { it.snrDb == null }) return null
            val legHopIds = legHops.map { it.hexId.lowercase() }
            val legLinkSnr = legHops.map { it.snrDb }
            // For a repeater, the route-back hops are used as they stand.
            if (contact.role == ContactRole.REPEATER) {
                return TimestampedPath(
                    hops = legHopIds,
                    timestampMs = record.timestampMs,
                    linkSnrDb = legLinkSnr + record.rxSnr,
                )
            }
            // Otherwise the target id from the payload meta is put first, with a null SNR for the
            // link into it. For example, target ab, hop c3 with SNR 4 and rxSnr 6 give hops [ab,
            // c3] and SNRs [null, 4, 6]. With no meta or target id there is no leg.
            val meta = PathTestMeta.fromJson(record.payloadJson)
            val targetHopId = meta?.targetHex?.lowercase() ?: return null
            return TimestampedPath(
                hops = listOf(targetHopId) + legHopIds,
                timestampMs = record.timestampMs,
                linkSnrDb = listOf<Float?>(null) + legLinkSnr + record.rxSnr,
            )
        }

        /** Outbound leg: the stored candidate route, or the traced hops where those can stand for it. */
        private fun meshCoreTraceOutboundLeg(r: ActivityRecord, contact: Contact): TimestampedPath? {
            val pathDiscoverySuccess = isDiscoveredPathRecord(r)
            // Requires either a round-trip time or a discovered-path record.
            if (r.roundTripMs == null && !pathDiscoverySuccess) return null
            val tracedHops = parseRouteHops(r.routeData)
            val meta = PathTestMeta.fromJson(r.payloadJson)
            val route =
                meta?.candidateOutbound
                    ?: run {
                        // Without a stored candidate route, fall back to the traced hops.
                        val canUseTraceAsRoute =
                            contact.role == ContactRole.REPEATER ||
                                isPathDiscoveryRecord(r) ||
                                pathDiscoverySuccess
                        // Traced hops stand in for the route only for repeaters or discovery
                        // records.
                        if (!canUseTraceAsRoute) return null
                        tracedHops.map { it.hexId }
                    }
            val hops = normalizeOutboundPath(route, contact)
            // An empty normalized route keeps one link, scored with targetSnr.
            return if (hops.isEmpty()) {
                // No repeaters in the route: only the link to the target.
                TimestampedPath(
                    hops = emptyList(),
                    timestampMs = r.timestampMs,
                    linkSnrDb = listOf(r.targetSnr),
                )
            } else {
                TimestampedPath(
                    hops = hops,
                    timestampMs = r.timestampMs,
                    linkSnrDb = meshCoreOutboundLinkSnr(hops, tracedHops, r.targetSnr),
                )
            }
        }

        /** Per-hop outbound SNRs from a completed trace along [hops]. */
        private fun meshCoreOutboundLinkSnr(
            hops: List<String>,
            traced: List<RouteHop>,
            targetSnr: Float?,
        ): List<Float?> {
            // SNRs are kept only when traced hops line up one-to-one with the route; in any other
            // case the leg has an empty SNR list.
            if (traced.size != hops.size) return emptyList()
            // Matching is by prefix after lowercasing, so traced A1FF matches route hop a1.
            val alignedId =
                traced.indices.all { i ->
                    traced[i].hexId.lowercase().startsWith(hops[i])
                }
            if (!alignedId) return emptyList()
            // If every SNR is null, the list is dropped instead of filling it with nulls.
            val hasLinkSnr = traced.any { it.snrDb != null } || targetSnr != null
            if (!hasLinkSnr) return emptyList()
            // For example, traced SNRs [3, null] and targetSnr 5 give [3, null, 5].
            return traced.map { it.snrDb } + targetSnr
        }

        // Generic outbound traceroute leg from route data, with targetSnr as the last link.
        private fun tracerouteOutboundLeg(record: ActivityRecord): TimestampedPath? {
            if (record.packetType != ActivityType.TRACEROUTE || !record.isOutgoing) return null
            val legHops = parseRouteHops(record.routeData)
            val hopList = legHops.map { it.hexId.lowercase() }
            if ("ffffffff" in hopList) return null
            if (hopList.isEmpty() && record.roundTripMs == null) return null
            return TimestampedPath(
                hops = hopList,
                timestampMs = record.timestampMs,
                linkSnrDb = legHops.map { it.snrDb } + record.targetSnr,
            )
        }

        private fun mergePathObservations(
            live: List<TimestampedPath>,
            stored: List<TimestampedPath>,
        ): List<TimestampedPath> {
            // When either input is empty, the other list is returned as it is, without copying.
            if (stored.isEmpty()) return live
            if (live.isEmpty()) return stored
            // Duplicates are keyed by timestamp plus hop list. Live entries are added first, so a
            // live leg wins over a stored leg with the same key.
            val seen = HashSet<Pair<Long, List<String>>>(live.size + stored.size)
            val paths = ArrayList<TimestampedPath>(live.size + stored.size)
            for (p in live) {
                if (seen.add(p.timestampMs to p.hops)) paths.add(p)
            }
            for (p in stored) {
                if (seen.add(p.timestampMs to p.hops)) paths.add(p)
            }
            return paths
        }

        private fun CombinedFlowEvidence.toFlow(
            expanded: Boolean,
            neighbors: List<PathFlowNeighbor> = emptyList(),
        ): PathFlow {
            // No contact, or no paths and no neighbors, gives the empty flow.
            val c = contact ?: return PathFlow.EMPTY
            if (inbound.isEmpty() && outbound.isEmpty() && neighbors.isEmpty()) {
                return PathFlow.EMPTY
            }
            // The current time is read here, so each rebuild uses a fresh now.
            return buildCombinedPathFlow(
                inboundPaths = inbound,
                outboundPaths = outbound,
                nowMs = currentTimeMs(),
                expanded = expanded,
                protocol = c.protocol,
                resolvedLabels = labels,
                savedNodeIds = saved,
                pathIdSuggestions = corpus,
                localNeighbors = neighbors,
            )
        }

        // Node positions come from the placement, and each link's distance text is formatted in
        // the placement's unit.
        private fun PathFlow.withDistances(placer: FlowNodePlacement): PathFlow =
            withLinkDistances(placer.positionOf) { a, b ->
                placer.unit.formatBetween(a, b)
            }

    /**
     * Name of the one contact of the subject's protocol whose hex id starts with [hex]; null when
     * none or several match.
     */
    fun resolveHopName(hex: String): String? =
        contacts.value
            .filter { it.protocol == contact.value?.protocol && it.hexUserId.startsWith(hex, ignoreCase = true) }
            .singleOrNull()
            ?.shortLabel

    /**
     * Maps each lowercase hexUserId to a contact's shortLabel, considering only contacts of the
     * given protocol. For example, two contacts keyed "ab12" last seen at 100 and 200 leave the
     * label of the one seen at 200.
     */
    internal fun hopLabelsFor(
        protocol: NodeProtocol,
        allContacts: List<Contact>,
        presenceByContact: Map<String, ContactNetworkPresence>
    ): Map<String, String> {
        // MeshCore always yields an empty map, whatever contacts are passed.
        if (protocol == NodeProtocol.MESHCORE) return emptyMap()
        // Per hop key, keep the label of the most recently seen contact.
        val best = HashMap<String, Pair<Long, String>>()
        for (candidate in allContacts) {
            if (candidate.protocol != protocol) continue
            val key = candidate.hexUserId.lowercase()
            if (key.isEmpty()) continue
            // A contact with no presence ranks at Long.MIN_VALUE, so any contact that has been
            // seen replaces it.
            val lastSeenMs = presenceByContact[candidate.id]?.lastSeenMs ?: Long.MIN_VALUE
            val existing = best[key]
            // The comparison is strict, so on equal timestamps the contact earlier in allContacts
            // keeps the key.
            if (existing != null && lastSeenMs <= existing.first) continue
            best[key] = lastSeenMs to candidate.shortLabel
        }
        return best.mapValues { it.value.second }
    }

    /**
     * Finds the candidate by id across inbound, outbound and suggestions, where the first match
     * wins. resolvedHops replaces the candidate's displayHops when given. The method then builds
     * both legs from the candidate's direction. A missing contact, candidate, widening or plan
     * ends it without any signal.
     */
    fun testPath(
        candidateId: String,
        returnChoice: ReturnLegChoice,
        resolvedHops: List<String>? = null
    ) {
        val c = contact.value ?: return
        val section = pathSectionState.value
        val candidate = (section.inbound + section.outbound + section.suggestions)
            .firstOrNull { it.id == candidateId } ?: return

        val rawHops = widenPathHops(
            resolvedHops ?: candidate.displayHops,
            2,
            contacts.value
        ) ?: return
        // Outbound leg: INBOUND candidate hops are reversed, others are used as-is.
        val candidateOutbound = if (candidate.direction == PathDirection.INBOUND) {
            // For example, inbound hops [a, b, c] give the outbound leg [c, b, a].
            rawHops.reversed()
        } else {
            rawHops
        }
        // Return leg: INBOUND candidates reuse their own hops, others use the
        // primary presence's inbound path.
        val candidateInbound = if (candidate.direction == PathDirection.INBOUND) {
            rawHops
        } else {
            // With no primary presence, the return leg is empty.
            primaryPresence.value?.inboundPath ?: emptyList()
        }
        // Only KNOWN_INBOUND widens the return leg, and a failed widening aborts the test. Every
        // other choice passes the hops to buildTracePlan unwidened.
        val effectiveInboundForTrace = when (returnChoice) {
            ReturnLegChoice.KNOWN_INBOUND ->
                widenPathHops(candidateInbound, 2, contacts.value)
                    ?: return

            else -> candidateInbound
        }
        val plan = buildTracePlan(
            candidateOutbound = candidateOutbound,
            contact = c,
            inboundPath = effectiveInboundForTrace,
            choice = returnChoice,
            2
        ) ?: return
        // The candidate id serves as the status key, unlike the "outbound:" key built in
        // sendComposedTrace.
        dispatchTrace(c, plan, candidateOutbound, candidateId)
    }

    /**
     * Widens the given hops, builds a trace plan and dispatches it. Returns
     * false when the contact, the widened hops or the plan are unavailable.
     */
    fun sendComposedTrace(
        outboundHops: List<String>,
        returnInboundHops: List<String>?
    ): Boolean {
        val c = contact.value ?: return false
        // Null or empty return hops select REVERSE_OF_OUTBOUND; any other value selects
        // KNOWN_INBOUND.
        val choice = if (returnInboundHops.isNullOrEmpty()) {
            ReturnLegChoice.REVERSE_OF_OUTBOUND
        } else ReturnLegChoice.KNOWN_INBOUND
        val effectiveOutbound = widenPathHops(
            outboundHops,
            2,
            contacts.value
        ) ?: return false
        // Null return hops are widened as an empty list, and a failed widening still returns
        // false.
        val effectiveInbound = widenPathHops(
            returnInboundHops ?: emptyList(),
            2,
            contacts.value
        ) ?: return false
        val plan = buildTracePlan(
            candidateOutbound = effectiveOutbound,
            contact = c,
            inboundPath = effectiveInbound,
            choice = choice,
            2
        ) ?: return false
        // The key comes from the normalized unwidened outboundHops. For example, normalized hops
        // [a1, b2] give "outbound:a1-b2".
        dispatchTrace(
            c, plan, effectiveOutbound,
            statusKey = "outbound:" +
                    normalizeOutboundPath(outboundHops, c).joinToString("-")
        )
        return true
    }

    /**
     * True when the contact being viewed is a repeater (role==REPEATER).
     */
    fun isRepeaterContact(): Boolean = contact.value?.role == ContactRole.REPEATER

    /**
     * LOCAL nodes resolve to the local node's own contact through myContactId. HOP and NEIGHBOR
     * nodes prefer displayHop and fall back to hopKey. Other kinds, missing keys or no viewed
     * contact give null.
     */
    fun contactForNode(node: PathFlowNode): Contact? {
        val c = contact.value ?: return null
        val hopHex = when (node.kind) {
            PathFlowNodeKind.LOCAL -> return myContactId.value
                ?.let { id -> contacts.value.firstOrNull { it.id == id } }
            PathFlowNodeKind.HOP -> node.displayHop ?: node.hopKey
            PathFlowNodeKind.NEIGHBOR -> node.displayHop ?: node.hopKey
            else -> null
        } ?: return null
        // The viewed contact's protocol picks the matcher, not anything on the node. For MeshCore,
        // the first of possibly several matches is returned.
        return if (c.protocol == NodeProtocol.MESHCORE) {
            meshCoreContactsMatchingPathByte(
                hopHex,
                contacts.value,
                restrictToContactIds.value,
                relayPresenceByContactId.value
            ).firstOrNull()
        } else {
            contactForHex(
                hopHex, c.protocol, contacts.value,
                restrictToContactIds.value,
                relayPresenceByContactId.value
            )
        }
    }

    /**
     * Builds an [UnknownRepeaterRef] when the node is a MeshCore hop/neighbor
     * that cannot be resolved to a [Contact]. Returns null when the node
     * resolves to a contact, is not a hop, its key is shorter than two
     * characters, or no network is known.
     */
    fun unknownRepeaterForNode(node: PathFlowNode): UnknownRepeaterRef? {
        val c = contact.value ?: return null
        if (c.protocol != NodeProtocol.MESHCORE) return null
        val isFlowHop = node.kind == PathFlowNodeKind.HOP ||
                node.kind == PathFlowNodeKind.NEIGHBOR
        if (!isFlowHop) return null
        if (contactForNode(node) != null) return null
        // hopKey comes before displayHop here, the reverse of the order used in contactForNode.
        val raw = (node.hopKey ?: node.displayHop)
            ?.lowercase()
            ?.takeIf { it.length >= 2 }
            ?: return null
        // The network comes from the first presence in the list.
        val networkId = presences.value.firstOrNull()?.networkId ?: return null
        return UnknownRepeaterRef(networkId = networkId, prefix = raw)
    }

    /**
     * Gives each link the node a tap on it walks to: the end that is not the contact, or of two
     * hops the one nearer the contact; its contact id, else the unknown repeater it stands for.
     */
    private fun PathFlow.withTapTargets(): PathFlow = copy(
        links = links.map { link ->
            val node = nodes.filter { (it.id == link.fromId || it.id == link.toId) && it.kind != PathFlowNodeKind.CONTACT }
                .minByOrNull { it.column } ?: return@map link
            val neighbor = contactForNode(node)
            link.copy(neighborId = neighbor?.id ?: "", unknownRepeater = if (neighbor == null) unknownRepeaterForNode(node) else null)
        },
    )

    fun sendSankeyTrace(route: PathFlowTraceRoute): Boolean {
        val flow = expandedPathFlow.value
        // A route that reports a problem sends nothing and returns false; otherwise the result of
        // sendComposedTrace is returned.
        if (route.problem() != null) return false
        return sendComposedTrace(
            outboundHops = route.outboundHops(flow),
            returnInboundHops = route.returnHops(flow)
        )
    }

    /**
     * Ids that match no HOP node, or whose node has no hop text, are dropped. A hop of four or
     * more characters is used directly, with its first four characters as terminalKey and no
     * candidates. A shorter hop lists the repository contacts matching its path byte that have at
     * least four hex characters. terminalKey is set only when exactly one such contact matches, so
     * "a1" matching two repeaters gives null.
     */
    suspend fun traceHopChoices(route: PathFlowTraceRoute): List<TraceHopChoice> =
        withContext(Dispatchers.Default) {
            val flow = expandedPathFlow.value
            val allContacts = contactRepository.getAll()
            route.hopNodeIds().mapNotNull { nodeId ->
                val node = flow.nodes.find {
                    it.id == nodeId && it.kind == PathFlowNodeKind.HOP
                } ?: return@mapNotNull null
                val rawHop = node.displayHop ?: node.hopKey ?: return@mapNotNull null
                val hop = rawHop.lowercase()
                if (hop.length >= 4) {
                    TraceHopChoice(
                        nodeId = nodeId,
                        knownHex = hop,
                        resolvedHex = hop.take(4),
                        options = emptyList()
                    )
                } else {
                    // No restriction set or presence map is passed, unlike in contactForNode, so
                    // all repository contacts are considered.
                    val candidates = meshCoreContactsMatchingPathByte(hop, allContacts)
                        .filter { it.hexUserId.length >= 4 }
                    TraceHopChoice(
                        nodeId = nodeId,
                        knownHex = hop,
                        resolvedHex = candidates.singleOrNull()
                            ?.hexUserId
                            ?.lowercase()
                            ?.take(4),
                        options = candidates
                    )
                }
            }
        }

    /**
     * A blank query returns every repeater. Otherwise, matching is case-insensitive on a label
     * substring or a hex prefix, so "AB" matches hexUserId "ab34".
     */
    suspend fun searchTraceRepeaters(query: String): List<Contact> =
        withContext(Dispatchers.Default) {
            val needle = query.trim().lowercase()
            contactRepository.getAll().filter { candidate ->
                candidate.role == ContactRole.REPEATER &&
                        (needle.isEmpty() ||
                                candidate.shortLabel.lowercase().contains(needle) ||
                                candidate.hexUserId.lowercase().startsWith(needle))
            }
        }

    /**
     * Per-link detail history: every recorded path (contact-reported path observations plus direct-send
     * trace observations) for the specific [link], stamped with timestamps and the contact's protocol.
     * Null when the link can't be resolved to a real edge or no network is known for the contact.
     */
    suspend fun linkHistory(link: PathFlowLink): PathLinkHistory? =
        withContext(Dispatchers.Default) {
            val flow = expandedPathFlow.value
            // Suspends until a non-null contact is present. The flow was read just before, so both
            // come from roughly the same moment.
            val contact = contact.filterNotNull().first()
            // A link whose ids are not nodes of the current expanded flow has no history, so the
            // result is null.
            val fromNode = flow.nodes.firstOrNull { it.id == link.fromId } ?: return@withContext null
            val toNode = flow.nodes.firstOrNull { it.id == link.toId } ?: return@withContext null
            val fromEnd = linkEndFor(fromNode, contact) ?: return@withContext null
            val toEnd = linkEndFor(toNode, contact) ?: return@withContext null

            // When unknownRepeater is set, only its network is searched. Otherwise every network
            // where the contact has a presence is searched.
            val networkIds = unknownRepeater?.let { listOf(it.networkId) }
                ?: contactRepository.observePresences(contactId).first().map { it.networkId }
            if (networkIds.isEmpty()) return@withContext null

            val nowMs = currentTimeMs()
            // 30 days of history.
            val cutoffMs = nowMs - 2_592_000_000L

            val contactObservations =
                pathObservationRepository.getForNetworksSince(networkIds, cutoffMs)

            // Direct-send trace legs are merged with the stored contact observations. Trace legs are
            // MeshCore only, so look them up only when this contact is a MeshCore node.
            // De-duplicate by contact+direction+timestamp+hops so an observation present in both
            // sources is counted once.
            val traceObservations = if (contact.protocol == NodeProtocol.MESHCORE) {
                meshCoreTraceObservations(networkIds)
            } else {
                emptyList()
            }
            // The keys are lists, so they compare element by element. filter keeps only the first
            // occurrence, and trace observations come first in the concatenation. So when a trace
            // leg and a stored observation share contact, direction, timestamp and hops, the trace
            // copy is kept.
            val seen = HashSet<List<Any?>>()
            val observations = (traceObservations + contactObservations).filter {
                seen.add(listOf(it.contactId, it.direction, it.timestampMs, it.hops))
            }

            // The diagram corpus is passed only for MeshCore contacts; every other protocol gets
            // null.
            buildPathLinkHistory(
                observations = observations,
                a = fromEnd,
                b = toEnd,
                protocol = contact.protocol,
                nowMs = nowMs,
                corpus = if (contact.protocol == NodeProtocol.MESHCORE) diagramCorpus.value else null,
            )
        }

    /**
     * All MeshCore direct-send trace path observations recorded over [networkIds], taken from the
     * recent outgoing traceroutes of each network. Each observation is stamped with when its trace ran
     * ([TimestampedPath.timestampMs]); legs without any hardware SNR reading are skipped. Contacts are
     * resolved from the full local set (not just the current network's).
     */
    private suspend fun meshCoreTraceObservations(
        networkIds: List<String>,
    ): List<PathLinkObservation> {
        // Senders are looked up across every local contact, so a trace sent from a contact known
        // on another network still resolves.
        val contactsById = contactRepository.getAll().associateBy { it.id }
        val observations = mutableListOf<PathLinkObservation>()
        for (networkId in networkIds) {
            // first() takes only the current emission, at most 500 traceroutes per network.
            val recent = activityRepository
                .observeRecentTraceroutesForNetwork(networkId, limit = 500)
                .first()
            for (r in recent) {
                if (!r.isOutgoing) continue
                // Incoming traces, and traces whose sender id is missing or unknown, add nothing.
                val c = r.fromContactId?.let { contactsById[it] } ?: continue
                fun add(leg: TimestampedPath?, direction: PathDirection) {
                    // Require at least one real hardware SNR reading rather than a non-null array.
                    if (leg == null || leg.linkSnrDb.none { it != null }) return
                    observations += PathLinkObservation(
                        contactId = c.id,
                        contactHex = c.hexUserId,
                        contactRole = c.role.name,
                        timestampMs = leg.timestampMs,
                        direction = direction,
                        hops = leg.hops,
                        linkSnrDb = leg.linkSnrDb,
                    )
                }
                // Each leg is checked on its own, so one trace yields zero, one or two
                // observations.
                add(meshCoreTraceOutboundLeg(r, c), PathDirection.OUTBOUND)
                add(meshCoreTraceReturnLeg(r, c), PathDirection.INBOUND)
            }
        }
        return observations
    }

    // Resolve a diagram node to a durable link endpoint. Intermediate hops use their full hopKey,
    // falling back to the short displayHop label.
    private fun linkEndFor(node: PathFlowNode, contact: Contact): PathLinkEnd? = when (node.kind) {
        PathFlowNodeKind.LOCAL -> PathLinkEnd.Local
        // If both hopKey and displayHop are null, the node has no endpoint and linkHistory returns
        // null.
        PathFlowNodeKind.HOP, PathFlowNodeKind.NEIGHBOR -> (node.hopKey ?: node.displayHop)?.let { PathLinkEnd.Hop(it) }
        // asHop is true for every non-MeshCore contact and for MeshCore repeaters.
        // It is false for any other MeshCore role.
        PathFlowNodeKind.CONTACT -> PathLinkEnd.Subject(
            contactId = contact.id,
            hex = contact.hexUserId,
            asHop = contact.protocol != NodeProtocol.MESHCORE || contact.role == ContactRole.REPEATER,
        )
        // These nodes have no durable endpoint, so links touching them never get a history.
        PathFlowNodeKind.ELLIPSIS, PathFlowNodeKind.INTERNET -> null
    }

    /** Best route to highlight in [flow]; repeater subjects force route substitution. */
    fun bestSankeyTrace(flow: PathFlow): PathFlowTraceRoute =
        PathFlowTraceRoute.best(flow, isRepeaterContact = isRepeaterContact())

    /**
     * Trace hop-to-hop segments that have no neighbor-graph edge. Memoized against (route, flow,
     * graph, local id, contact id), keeping the four most recent results.
     */
    fun unobservedTraceLinks(route: PathFlowTraceRoute, flow: PathFlow): List<TraceSegment> {
        val graph = neighborGraph.value
        val subject = contact.value
        val selfHexId = selfNodeOnPrimaryNetwork.value?.hexId
        // Every input to unobservedLinks is part of the key, so a change in the route, flow,
        // graph, self id or contact misses the memo and recomputes.
        val key = UnobservedLinksKey(route, flow, graph, selfHexId, subject?.hexUserId)
        return unobservedLinksMemo.firstOrNull { it.first == key }?.second ?: run {
            val value = route.unobservedLinks(
                flow, graph, selfHexId, subject?.hexUserId, subject?.protocol == NodeProtocol.MESHCORE,
            )
            // The new result goes to the front and take(4) drops the oldest. A hit does not move
            // its entry, so eviction follows insertion order.
            unobservedLinksMemo = (listOf(key to value) + unobservedLinksMemo).take(4)
            value
        }
    }

    /**
     * Hop-to-hop route from the outbound edit Sankey up to the subject, built by the shared
     * [PathFlowTraceRoute.forOutboundEdit] builder.
     */
    fun outboundEditRoute(flow: PathFlow): PathFlowTraceRoute? = PathFlowTraceRoute.forOutboundEdit(flow)

    /**
     * Save the route's outbound hops as this contact's outbound path. APRS
     * contacts store it via [AppStateRepository].
     */
    fun saveOutboundRoute(route: PathFlowTraceRoute) {
        val cached = expandedPathFlow.value
        // Hops are resolved against the current snapshot of the expanded flow, not a fresh
        // collection.
        val outboundCsv = route.outboundHops(cached)
        // A null contact is not APRS, so it falls through to setOutboundPath.
        if (contact.value?.protocol == NodeProtocol.APRS) {
            val store = appStateRepository ?: return
            viewModelScope.launch {
                saveOutboundRoute(store, this@ContactDetailViewModel, outboundCsv)
            }
            // Returns so an APRS save does not also go through setOutboundPath.
            return
        }
        setOutboundPath(outboundCsv)
    }

    /**
     * Outbound path badge, derived from the contact, its saved outbound path,
     * the combined path flow and the contact's DM messages.
     */
    internal fun outboundPathBadgeFlow(): Flow<OutboundPathBadge?> = combine(
            contact,
            savedOutboundPath,
            combinedPathFlow,
            OutboundPathBadgeFlowMap(messageRepository.observeForDm(contactId)),
        ) { contact, saved, flow, lastOutboundState ->
            outboundPathBadge(contact, saved, flow, lastOutboundState)
        }

    /**
     * Send a trace for [plan] through the MeshCore protocol of the preferred
     * route and record it under [statusKey].
     */
    private fun dispatchTrace(
        c: Contact,
        plan: TracePlan,
        candidateOutbound: List<String>,
        statusKey: String,
    ) {
        // Runs in the app scope so the trace is not tied to this screen.
        nodeManager.appScope.launch {
            try {
                // With no preferred route or no MeshCore protocol, the launch ends quietly and no
                // status is marked.
                val protocol = resolvePreferredRoute()?.second
                    ?: return@launch
                val meshcore = nodeManager.getProtocol(protocol)?.meshcore
                    ?: return@launch
                // Lowercased so hops can be compared with the lowercased hexUserId below.
                var meta = candidateOutbound.map { it.lowercase() }
                // Drop a trailing hop that is the repeater's own prefix.
                if (c.role == ContactRole.REPEATER && meta.isNotEmpty()) {
                    val t = c.hexUserId.lowercase()
                    // For example, hexUserId "A1B2C3" with meta ["ff","a1"] gives
                    // "a1b2c3".startsWith("a1"), so meta becomes ["ff"].
                    if (t.startsWith(meta.last())) meta = meta.dropLast(1)
                }
                val pathMeta = PathTestMeta(
                    meta,
                    plan.targetHex,
                    plan.returnLeg,
                )
                // The returned test id ties the trace to both the peek store and the status entry
                // under statusKey.
                val testId = meshcore.sendTraceVia(
                    contactId, plan.wireBytes(), plan.outLegLen, pathMeta.toJson(), plan.pathSz
                )
                traceroutePeekStore.begin(c, testId)
                // The status update is switched onto the main dispatcher; it happens only after a
                // successful send.
                withContext(Dispatchers.Main) { trackTest(statusKey, testId) }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels; other failures are
                // printed and leave the test marked as not answered.
                throw ce
            } catch (e: Exception) {
                println("ContactDetailViewModel: trace send failed: ${e.message}")
                withContext(Dispatchers.Main) {
                    _testStatuses.value = _testStatuses.value + (statusKey to PathTestStatus.TimedOut)
                }
            }
        }
    }

    /**
     * Track an in-flight test: Testing, then TimedOut if still Testing after
     * 90 seconds. Keyed by the caller's [statusKey] so concurrent tests stay
     * independent.
     */
    internal fun trackTest(statusKey: String, placeholderId: String) {
        // Reusing a statusKey overwrites its earlier placeholder and status.
        activeTests.value = activeTests.value + (statusKey to placeholderId)
        _testStatuses.value = _testStatuses.value + (statusKey to PathTestStatus.Testing)
        viewModelScope.launch {
            // The timer lives in viewModelScope, so clearing the view model drops it.
            delay(PATH_TEST_TIMEOUT_MS)
            // A test that already left Testing is left alone; only a still-pending one becomes
            // TimedOut and is dropped from activeTests.
            if (_testStatuses.value[statusKey] is PathTestStatus.Testing) {
                _testStatuses.value = _testStatuses.value + (statusKey to PathTestStatus.TimedOut)
                activeTests.value = activeTests.value - statusKey
            }
        }
    }

    /**
     * Save a discovered path as this contact's outbound path: resolve the
     * candidateId's hops, orient inbound as the reversed return path, persist
     * via setOutboundPath.
     */
    fun saveAsOutbound(candidateId: String) {
        val state = pathSectionState.value
        // Lists are searched inbound, then outbound, then suggestions, so the first id match wins;
        // an unknown id saves nothing.
        val candidate = (state.inbound + state.outbound + state.suggestions)
            .firstOrNull { it.id == candidateId } ?: return
        val hops = if (candidate.direction == PathDirection.INBOUND) {
            // Inbound hops run toward this device, so [a,b,c] is saved as [c,b,a].
            candidate.hops.reversed()
        } else {
            candidate.hops
        }
        setOutboundPath(hops)
    }

    /** Purge the selected kinds of data, then [onDone]. */
    fun purgeData(
        deviceMetrics: Boolean,
        environment: Boolean,
        positions: Boolean,
        messages: Boolean,
        onDone: () -> Unit = {},
    ) {
        // For an unknown repeater this returns without purging and without calling onDone.
        if (unknownRepeater != null) return
        viewModelScope.launch {
            purgeContactData(this@ContactDetailViewModel, deviceMetrics, environment, positions, messages, onDone)
        }
    }

    /** Remove this contact and report whether it succeeded. */
    fun removeContact(onResult: (Boolean) -> Unit = {}) {
        // Returns without calling onResult for an unknown repeater.
        if (unknownRepeater != null) return
        viewModelScope.launch {
            // onResult receives the Result's isSuccess, so any failure reports false.
            onResult(nodeManager.removeContact(contactId).isSuccess)
        }
    }

    /** Remove this contact from one network; reports the result, false on failure. */
    fun removeNetworkPresence(networkId: String, onResult: (Boolean) -> Unit = {}) {
        if (unknownRepeater != null) return
        viewModelScope.launch {
            // A failed Result reports false; a successful one passes its own Boolean through.
            onResult(
                nodeManager.removeContactFromNetwork(contactId, networkId)
                    .getOrElse { false },
            )
        }
    }

    // For a provisional id, the newest stored non-provisional contact with the same hex and, once
    // known, the same protocol; the last match stands while nothing better is stored.
    private fun supersededByResolver(
        provisionalSuffix: String?,
        lastMatch: Contact?,
        current: Contact?,
        allContacts: List<Contact>,
    ): Contact? {
        val hex = provisionalSuffix ?: return null
        val protocol = current?.protocol ?: lastMatch?.protocol
        return allContacts
            .filter {
                it.id != contactId && !Contact.isProvisionalId(it.id) &&
                    it.hexUserId.equals(hex, ignoreCase = true) &&
                    (protocol == null || it.protocol == protocol)
            }
            .maxByOrNull { it.lastSeenMs } ?: lastMatch
    }

    // Conversation keys of the channels on the given networks.
    private fun pinChannelsFlow(networkIds: List<String>, repo: NetworkChannelRepository): Flow<List<String>> =
        if (networkIds.isEmpty()) flowOf(emptyList())
        else combine(networkIds.map { repo.observeForNetwork(it) }) { lists -> lists.flatMap { list -> list.map { it.id } } }

    // Neighbor edges observed on the given networks.
    private fun neighborPathsFlow(networkIds: List<String>): Flow<List<NeighborEdge>> =
        if (networkIds.isEmpty()) flowOf(emptyList())
        else combine(networkIds.map { contactRepository.observeNeighborEdges(it) }) { lists -> lists.flatMap { it } }

    // Presence by contact id on the given networks; a later network's row replaces an earlier one.
    private fun relayPresencesFlow(networkIds: List<String>): Flow<Map<String, ContactNetworkPresence>> =
        if (networkIds.isEmpty()) flowOf(emptyMap())
        else combine(networkIds.map { contactRepository.observePresenceByContactIdForNetwork(it) }) { maps ->
            maps.fold(emptyMap()) { acc, map -> acc + map }
        }

    // Paths observed on a MeshCore contact's networks over the last 30 days.
    private fun networkPathsFlow(current: Contact?, presenceList: List<ContactNetworkPresence>): Flow<List<TimestampedPath>> =
        if (current?.protocol != NodeProtocol.MESHCORE || presenceList.isEmpty()) flowOf(emptyList())
        else flow {
            emit(
                pathObservationRepository
                    .getForNetworksSince(presenceList.map { it.networkId }, currentTimeMs() - 2_592_000_000L)
                    .map { TimestampedPath(it.hops, it.timestampMs) },
            )
        }

    // The newest traceroute records on the given networks.
    private fun networkTraceroutesFlow(networkIds: List<String>): Flow<List<ActivityRecord>> =
        if (networkIds.isEmpty()) flowOf(emptyList())
        else combine(networkIds.map { activityRepository.observeRecentTraceroutesForNetwork(it, NETWORK_TRACE_SCAN_LIMIT) }) { lists ->
            lists.flatMap { it }
        }
}
