/*
 * Builds the reactive state for a single contact's detail screen from many repositories. Almost
 * every value hangs off `contact` through `flatMapLatest`, so when the contact row changes, the
 * query keyed on its old ids is cancelled and one keyed on the new ids starts. Nearly all results
 * are started eagerly with `stateIn` or `shareIn` in `viewModelScope`. That means every query
 * begins when the object is constructed and keeps running until the scope is cancelled, whether or
 * not the screen is collecting. Path observations and traceroute records are merged into path
 * evidence. That evidence is combined with a debounced network-wide corpus and with identity and
 * neighbor data, then placed into compact and expanded `PathFlow` diagrams.
 */
package chat.ramble.viewmodel

import androidx.lifecycle.viewModelScope
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ContactPin
import chat.ramble.domain.model.DeviceMetricsSample
import chat.ramble.domain.model.EnvMetricSample
import chat.ramble.domain.model.EnvSeries
import chat.ramble.domain.model.EnvSeriesGroup
import chat.ramble.domain.model.HopDistributionBucket
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.PacketDayCount
import chat.ramble.domain.model.PacketSummary
import chat.ramble.domain.model.PinType
import chat.ramble.domain.model.PositionSample
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.preferences.UnitPreferences
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.NeighborGraph
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowMap
import chat.ramble.domain.relay.PathFlowNeighbor
import chat.ramble.domain.relay.RelayCountBubble
import chat.ramble.domain.relay.TraceSegment
import chat.ramble.domain.repository.ActivityRepository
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
import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn

/**
 * The trailing repositories default to null. Each value that depends on one of them falls back to
 * an empty or null flow, so the screen still builds when they are not supplied.
 */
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
    private val aprsDigipeaterRepository: AprsDigipeaterRepository? = null,
    private val appStateRepository: AppStateRepository? = null,
    private val channelRepository: ChannelRepository? = null,
    private val contactPinRepository: ContactPinRepository? = null,
    private val networkChannelRepository: NetworkChannelRepository? = null,
) : BaseViewModel() {
    private val digipeaterRole by lazy { aprsDigipeaterRepository?.roleFor(contactId) }

    private val unknownRepeater: UnknownRepeaterRef = UnknownRepeaterRef()

    /**
     * Root of nearly every derived value below. It stays null until the repository's first
     * emission and again whenever the row is absent, and each dependent flow treats null as
     * "nothing to query".
     */
    val contact: StateFlow<Contact?> = contactRepository.contactById(contactId).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Every [Contact] that shares this contact's adopted
     * [logicalIdentityId]. A contact with a null logicalIdentityId emits a
     * single-element list (itself).
     */
    val contacts: StateFlow<List<Contact>> = contact.flatMapLatest { c ->
        val lid = c?.logicalIdentityId
        // `listOfNotNull` makes this an empty list while the contact is still unknown, rather than
        // a list holding null.
        if (lid == null) {
            flowOf(listOfNotNull(c))
        } else {
            // Emits every contact that has adopted the same logical identity. The list is assumed
            // to include this contact too.
            contactRepository.contactsForIdentity(lid)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The [Contact] that took over this one (see
     * [ContactRepository.findTakeoverSuccessor]), or `null` when there is none.
     */
    val supersededBy: StateFlow<Contact?> = contact.flatMapLatest { c ->
        if (c == null) flowOf(null) else contactRepository.findTakeoverSuccessor(c)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Per-network presences for this identity.
     * Emits a synthetic MQTT presence for contacts without a logicalIdentityId.
     */
    val presences: StateFlow<List<ContactNetworkPresence>> = contact.flatMapLatest { c ->
        val id = c?.logicalIdentityId
        // Without a logical identity there are no stored presences, so the contact is turned into
        // a single synthetic presence. That list is empty while the contact is null.
        if (id == null) {
            kotlinx.coroutines.flow.flowOf(
                listOfNotNull(c?.asSyntheticMqttPresence())
            )
        } else {
            contactRepository.presencesForIdentity(id)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val restrictToContactIds: StateFlow<Set<String>> = contacts
        .map { list -> list.map { it.id }.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    private val networkLabelsByPresenceId: StateFlow<Map<String, String>> = presences
        .flatMapLatest { list ->
            networkRepository.observeAllNetworks().map { networks ->
                val names = networks.associate { it.id to it.name }
                list.mapNotNull { p -> names[p.networkId]?.let { p.id to it } }.toMap()
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private val preferredRouteSource: Flow<Pair<String, String>?> =
        appStateRepository?.observePreferredRoute(contactId) ?: flowOf(null)

    private val preferredRoute: StateFlow<Pair<String, String>?> = preferredRouteSource
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val nodeShortName: StateFlow<String?> = contact
        .flatMapLatest { c ->
            val key = c?.originalNodeKey ?: c?.nodeId ?: return@flatMapLatest flowOf(null)
            nodeRepository.observeNode(key).map { it?.shortName }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val nodeNetworkName: StateFlow<String?> = presences
        .flatMapLatest { list ->
            val networkId = list.firstOrNull()?.networkId ?: return@flatMapLatest flowOf(null)
            networkRepository.observeNetwork(networkId).map { it?.name }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val myContactId: StateFlow<String?> = nodeManager.myNodeId
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val selfContact: StateFlow<Contact?> = myContactId
        .flatMapLatest { id -> if (id == null) flowOf(null) else contactRepository.contactById(id) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    internal val recentActivity: StateFlow<List<ActivityRecord>> = contact
        .flatMapLatest { c ->
            val nodeId = c?.contactKey ?: return@flatMapLatest flowOf(emptyList())
            // Asks for only the 20 newest records, and includes records under the user's own
            // identity via `mergeOwnIdentity`.
            activityRepository.recent(20, nodeId = nodeId, mergeOwnIdentity = true)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val contactTraceroutes: StateFlow<List<ActivityRecord>> = contact
        .flatMapLatest { c ->
            val nodeId = c?.contactKey ?: return@flatMapLatest flowOf(emptyList())
            activityRepository.traceroutesFor(nodeId)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * `mapLatest` drops a conversion still running when a newer list arrives.
     * `distinctUntilChanged` then skips re-emitting when the converted list is equal to the
     * previous one, even if the source records changed.
     */
    val recentTraceroutes: StateFlow<List<ChatItem.Traceroute>> = contactTraceroutes
        .mapLatest { list ->
            list.map { it.toTracerouteItem() }
        }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Runs its own copy of the 20-record query and filters it. A ping only shows up if it is among
     * the contact's 20 newest activity records. For example, 20 newer messages push an older ping
     * result out, and the list becomes empty.
     */
    val recentPings: StateFlow<List<ChatItem.Ping>> = contact
        .flatMapLatest { c ->
            val nodeId = c?.contactKey ?: return@flatMapLatest flowOf(emptyList())
            // Selection depends on an exact match with the type string, so records of any other
            // type are dropped.
            activityRepository.recent(20, nodeId = nodeId, mergeOwnIdentity = true).map { list ->
                list.filter { it.type == "PING_RESULT" }.map { it.toPingItem() }
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val packetHistory: StateFlow<List<PacketDayCount>> = contact
        .flatMapLatest { c ->
            val nodeId = c?.contactKey ?: return@flatMapLatest flowOf(emptyList())
            activityRepository.countByDay(nodeId = nodeId)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    internal val recentMessages: StateFlow<List<Message>> = contact
        .flatMapLatest { c ->
            val nodeId = c?.contactKey ?: return@flatMapLatest flowOf(emptyList())
            messageRepository.recentForNode(nodeId, limit = 20)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Channel id → name for quick lookup in UI. */
    val channelNames: Flow<Map<String, String>> = channelRepository
        ?.observeAllChannelsWithId()
        ?.map { channels ->
            buildMap {
                for (ch in channels) {
                    // Channels with a blank name are left out, so the UI never maps an id to an
                    // empty label.
                    if (ch.name.isBlank()) continue
                    // Channels with a blank id are skipped too. If two channels share an id, the
                    // later one in the list overwrites the earlier.
                    ch.channelId.takeIf { it.isNotBlank() }?.let { put(it, ch.name) }
                }
            }
        }
        ?: flowOf(emptyMap())

    internal val recentPackets: StateFlow<List<PacketSummary>> = contact
        .flatMapLatest { c ->
            val nodeId = c?.contactKey ?: return@flatMapLatest flowOf(emptyList())
            // Capped at the 10 most recent packet summaries.
            activityRepository.recentPackets(nodeId, limit = 10)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val deviceMetricsHistory: StateFlow<List<DeviceMetricsSample>> = contact
        .flatMapLatest { c ->
            val num = c?.originalNodeKey ?: c?.nodeId ?: return@flatMapLatest flowOf(emptyList())
            deviceMetricsHistoryRepository.observeForNode(num)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Grouped env series for the detail screen's chart list. One entry per
     * non-empty metric group ([EnvSeriesGroup]).
     */
    val environmentMetricsHistory: StateFlow<List<EnvSeries>> = contact
        .flatMapLatest { c ->
            val num = c?.originalNodeKey ?: c?.nodeId ?: return@flatMapLatest flowOf(emptyList())
            environmentMetricsHistoryRepository.observeForNode(num)
        }
        .map { all ->
            buildList {
                // Iterating the enum keeps the charts in the order the groups are declared. A
                // group is omitted when none of its samples carries a reading.
                EnvSeriesGroup.entries.forEach { group ->
                    val sampleList = when (group) {
                        EnvSeriesGroup.TEMPERATURE -> all.mapNotNull { e -> e.temperatureCelsius?.let { EnvMetricSample(e.timestamp, it.toDouble()) } }
                        EnvSeriesGroup.HUMIDITY -> all.mapNotNull { e -> e.relativeHumidity?.let { EnvMetricSample(e.timestamp, it.toDouble()) } }
                        EnvSeriesGroup.PRESSURE -> all.mapNotNull { e -> e.barometricPressureHpa?.let { EnvMetricSample(e.timestamp, it.toDouble()) } }
                        EnvSeriesGroup.VOLTAGE -> all.mapNotNull { e -> e.voltage?.let { EnvMetricSample(e.timestamp, it.toDouble()) } }
                        EnvSeriesGroup.AIR_QUALITY -> all.mapNotNull { e -> e.iaq?.let { EnvMetricSample(e.timestamp, it.toDouble()) } }
                    }
                    if (sampleList.isNotEmpty()) add(EnvSeries(group, sampleList))
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Start of the 30-day window read back for [hopDistribution]. */
    private val hopWindowSinceMs: Long = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000

    /** Hop samples since [hopWindowSinceMs], bucketed for display. */
    val hopDistribution: StateFlow<List<HopDistributionBucket>> = contact
        .flatMapLatest { c ->
            val num = c?.originalNodeKey ?: c?.nodeId
            // With no node key, the bucketing below still runs, on an empty sample list.
            if (num == null) kotlinx.coroutines.flow.flowOf(emptyList())
            else hopSampleRepository.samplesFor(num, hopWindowSinceMs)
        }
        .mapLatest {
            // Bucketing reads the clock again on every emission, while the query's lower bound
            // stays fixed at `hopWindowSinceMs`.
            computeHopDistributionBuckets(
                samples = it,
                nowMs = System.currentTimeMillis(),
            )
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val relayCounts: StateFlow<List<RelayCountBubble>> = contact
        .flatMapLatest { c ->
            val num = c?.originalNodeKey ?: c?.nodeId ?: return@flatMapLatest kotlinx.coroutines.flow.flowOf(emptyList())
            positionHistoryRepository.relayCountsForNode(num)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Pins for this contact's ids. */
    val pins: StateFlow<List<ContactPin>> = contact
        .flatMapLatest { c ->
            val repository = contactPinRepository ?: return@flatMapLatest flowOf(emptyList())
            // Prefers a non-blank `contactKey` and falls back to the numeric `nodeId` rendered as
            // a string. A blank `contactKey` counts as missing.
            val aliasId = c?.contactKey?.takeIf { it.isNotBlank() } ?: c?.nodeId?.toString()
            val nodeKey = c?.originalNodeKey
            // Picks the query by which keys exist. When both exist, the alias and the node key are
            // passed together. When neither exists, there are no pins.
            when {
                aliasId != null && nodeKey != null -> repository.observePinsForContact(aliasId, nodeKey)
                aliasId != null -> repository.observePinsForContact(aliasId)
                nodeKey != null -> repository.observePinsForNode(nodeKey)
                else -> flowOf(emptyList())
            }
        }
        .map { list -> list.filter { it.contactNodeKey.matchesNodeKey() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Takes the type of the first pin, and reports REPEATER both when there are no pins and before
     * the first emission.
     */
    val pinType: StateFlow<PinType> = pins
        .map { list -> list.firstOrNull()?.type ?: PinType.REPEATER }
        .stateIn(viewModelScope, SharingStarted.Eagerly, PinType.REPEATER)

    /**
     * Without a network channel repository, there are no channel options to offer for pins.
     */
    val pinChannelOptions: StateFlow<List<PinChannelOption>> = (
        networkChannelRepository
            ?.observeChannels()
            ?.map { channels -> channels.map { PinChannelOption(it.id, it.name) } }
            ?: flowOf(emptyList())
        )
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Recent position fixes for the mini-map + sparkline, newest-first
     * (index 0 = current location). Card renders nothing if empty.
     */
    val positionHistory: StateFlow<List<PositionSample>> = contact
        .flatMapLatest { c ->
            val num = c?.originalNodeKey ?: c?.nodeId ?: return@flatMapLatest flowOf(emptyList())
            positionHistoryRepository.observeForNode(num)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * An unknown contact counts as not MeshCore.
     */
    val isMeshCore: StateFlow<Boolean> = contact
        .map { it?.isMeshCore == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val isConnected: StateFlow<Boolean> = nodeManager.isConnected
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val dmRetryPolicyKey: StateFlow<String?> = contact
        .map { it?.dmRetryPolicyKey }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val dmRetryPolicies: List<MeshCoreDmRetryPolicy> = MeshCoreDmRetryPolicy.entries

    val dmRetryAirtimeNote: String = MeshCoreDmRetryPolicy.AIRTIME_NOTE

    /**
     * Flood discovery requires both a MeshCore contact and a live connection. Either one being
     * false disables it.
     */
    val floodDiscoveryAvailable: StateFlow<Boolean> = combine(isMeshCore, isConnected) { meshCore, connected ->
        meshCore && connected
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Path discovery adds one more condition: the contact must have been loaded.
     */
    val pathDiscoveryAvailable: StateFlow<Boolean> = combine(floodDiscoveryAvailable, contact) { available, c ->
        available && c != null
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Treats the first presence, in the order emitted by `presences`, as the primary one. It is
     * null when there are none.
     */
    private val primaryPresence: StateFlow<ContactNetworkPresence?> = presences
        .map { it.firstOrNull() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Cold flow with no initial value, collected only through `pathEvidence`.
     */
    private val savedOutboundPath: Flow<List<String>> = contactRepository.savedOutboundPath(contactId)

    private val selfNodeOnPrimaryNetwork: StateFlow<Node?> = primaryPresence
        .flatMapLatest { p -> if (p == null) flowOf(null) else nodeRepository.observeSelfNode(p.networkId) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Null until the repository's first emission. Downstream resolution receives that null as the
     * graph.
     */
    private val neighborGraph: StateFlow<NeighborGraph?> = pathObservationRepository.observeNeighborGraph()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * If two presences share a `contactId`, `associateBy` keeps only the last one.
     */
    private val relayPresenceByContactId: StateFlow<Map<String, ContactNetworkPresence>> = presences
        .map { list -> list.associateBy { it.contactId } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private val networkPathObservations: StateFlow<List<TimestampedPath>> = pathObservationRepository
        .recentNetworkPaths(PATH_CORPUS_LIMIT)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val meshCorePathCorpus: StateFlow<MeshCorePathCorpus?> = networkPathObservations
        .map { MeshCorePathCorpus(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val ownPathObservations: StateFlow<List<TimestampedPath>> = pathObservationRepository
        .ownPaths(contactId, CONTACT_PATH_HISTORY_LIMIT)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val segmentPathObservations: StateFlow<List<TimestampedPath>> = pathObservationRepository
        .segmentPaths(contactId, CONTACT_PATH_HISTORY_LIMIT)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Held as a StateFlow so the inbound split below reads from one shared query rather than
     * starting its own.
     */
    private val storedPathObservations: StateFlow<List<StoredPathObservation>> = pathObservationRepository
        .storedFor(contactId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Keeps only observations flagged inbound and unwraps them to their paths.
     */
    private val storedInboundPaths: Flow<List<TimestampedPath>> = storedPathObservations
        .map { list -> list.filter { it.inbound }.map { it.path } }

    private val storedOutboundPaths: Flow<List<TimestampedPath>> = storedPathObservations
        .map { list -> list.filter { !it.inbound }.map { it.path } }

    /**
     * Concatenates own observations first and stored inbound paths after, with no de-duplication.
     * A path present in both sources appears twice.
     */
    private val contactPathObservations: StateFlow<List<TimestampedPath>> =
        combine(ownPathObservations, storedInboundPaths) { own, stored -> own + stored }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val networkTraceroutes: StateFlow<List<ActivityRecord>> = activityRepository
        .recentTraceroutes(NETWORK_TRACE_SCAN_LIMIT)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Outbound traceroutes sent to this contact, up to `CONFIRMED_TRACE_SCAN_LIMIT` records.
     */
    private val outboundTraceRecords: StateFlow<List<ActivityRecord>> = activityRepository
        .outboundTraceroutes(contactId, CONFIRMED_TRACE_SCAN_LIMIT)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Traceroute records that yield no inbound path are dropped.
     */
    private val tracerouteInboundPaths: StateFlow<List<TimestampedPath>> = contactTraceroutes
        .map { list -> list.mapNotNull { it.toInboundPath() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val outboundSegmentPaths: StateFlow<List<TimestampedPath>> = networkTraceroutes
        .map { list -> list.mapNotNull { it.toOutboundPath() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Only records that yield an outbound path count as confirmed outbound routes.
     */
    private val outboundConfirmedPaths: StateFlow<List<TimestampedPath>> = outboundTraceRecords
        .map { list -> list.mapNotNull { it.toOutboundPath() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Pairs the confirmed outbound paths with the traceroute inbound paths. It starts as a pair of
     * empty lists, so combinations that depend on it can emit right away.
     */
    private val directPaths: StateFlow<Pair<List<TimestampedPath>, List<TimestampedPath>>> =
        combine(outboundConfirmedPaths, tracerouteInboundPaths) { outPaths, inPaths -> outPaths to inPaths }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList<TimestampedPath>() to emptyList())

    /**
     * Both maps feed `pathSectionState`, so any replacement of either map re-emits the section
     * state.
     */
    private val activeTests = MutableStateFlow<Map<String, String>>(emptyMap())

    private val _testStatuses = MutableStateFlow<Map<String, PathTestStatus>>(emptyMap())

    /**
     * `combine` emits nothing until all three sources have emitted once. Because
     * `savedOutboundPath` has no initial value, the path diagrams stay null until that repository
     * query produces its first result.
     */
    private val pathEvidence: Flow<PathEvidence> =
        combine(contactPathObservations, directPaths, savedOutboundPath) { observed, direct, saved ->
            PathEvidence(observed, direct, saved)
        }

    /**
     * Bundles the identity's contacts, the presence map keyed by contact id, and the neighbor
     * graph. The hop labels and the node placement are both derived from this bundle.
     */
    private val resolutionInputs: Flow<ResolutionInputs> =
        combine(contacts, relayPresenceByContactId, neighborGraph) { all, relays, graph ->
            ResolutionInputs(all, relays, graph)
        }

    /**
     * Recomputed on every change to the resolution inputs.
     */
    private val hopLabels: Flow<Map<String, String>> = resolutionInputs.map { it.hopLabels() }

    // Debounced so a burst of new observations rebuilds the diagram corpus once.
    private val diagramCorpus: StateFlow<MeshCorePathCorpus?> = pathObservationRepository
        .recentNetworkPaths(DIAGRAM_ROUTE_CORPUS_LIMIT)
        .debounce(DIAGRAM_ROUTE_CORPUS_DEBOUNCE_MS)
        .map { MeshCorePathCorpus(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Re-emits whenever either the evidence or the corpus changes.
     */
    private val combinedFlowEvidence: Flow<CombinedFlowEvidence> =
        combine(pathEvidence, diagramCorpus) { evidence, corpus -> CombinedFlowEvidence(evidence, corpus) }

    /**
     * Couples the resolution inputs with labels derived from those same inputs. A single upstream
     * change can therefore emit twice: once with the new inputs and old labels, then again with
     * both updated.
     */
    private val flowNodePlacer: Flow<FlowNodePlacement> =
        combine(resolutionInputs, hopLabels) { inputs, labels -> FlowNodePlacement(inputs, labels) }

    /**
     * Null until every upstream source has emitted at least once. After that, it is rebuilt on
     * every change to the evidence or the placement inputs.
     */
    val combinedPathFlow: StateFlow<PathFlow?> =
        combine(combinedFlowEvidence, flowNodePlacer) { evidence, placement -> placement.place(evidence) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val contactNeighbors: Flow<List<PathFlowNeighbor>> = combinedPathFlow
        .map { it?.neighbors.orEmpty() }

    /**
     * Shared with replay 1, so the expanded flow and the expanded map reuse one `placeExpanded`
     * result per emission instead of computing it twice. The pair carries the placement along, so
     * `toMap` uses the same placement that produced the flow.
     */
    private val expandedPlaced: SharedFlow<Pair<PathFlow, FlowNodePlacement>> =
        combine(combinedFlowEvidence, flowNodePlacer) { evidence, placement -> placement.placeExpanded(evidence) to placement }
            .shareIn(viewModelScope, SharingStarted.Eagerly, replay = 1)

    val expandedPathFlow: StateFlow<PathFlow?> = expandedPlaced
        .map { it.first }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Destructures the shared pair so the map is built by the placement instance that made the
     * flow.
     */
    val expandedPathMap: StateFlow<PathFlowMap?> = expandedPlaced
        .map { (flow, placement) -> placement.toMap(flow) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Combines the compact diagram with both test maps. This stays null only until the first
     * combination, even though the diagram inside it may still be null.
     */
    val pathSectionState: StateFlow<ContactPathSectionState?> =
        combine(combinedPathFlow, _testStatuses, activeTests) { flow, statuses, active ->
            ContactPathSectionState(flow, statuses, active)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Derived only from confirmed outbound traceroute paths, not from passive observations or the
     * saved route.
     */
    val outboundPathBadge: StateFlow<OutboundPathBadge?> = outboundConfirmedPaths
        .map { OutboundPathBadge.from(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
}
