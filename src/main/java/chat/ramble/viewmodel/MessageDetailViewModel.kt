/*
 * Loads one stored message by id and exposes everything a message detail screen shows about it as
 * StateFlows. The init block fills _message and then _node; almost every other flow is derived
 * from those two, so nothing resolves until both lookups finish. The receiving node fans out into
 * repository observations: neighbors, advert snapshots, the path corpus, relay byte digests and
 * its own position. These feed the hop resolution, unknown-hop and distance flows, which are also
 * driven by pathMessage, the reception the user picks with selectReception. Reply lookups,
 * duplicates and channel names are one-shot queries that rerun only when _message changes.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.relay.withGraphDistances
import chat.ramble.domain.model.NeighborEdge
import kotlinx.coroutines.flow.transformLatest
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.DistanceUnit
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.allPathReceptions
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.PathReception
import chat.ramble.domain.model.RelayByteFingerprint
import chat.ramble.domain.model.SelfPosition
import chat.ramble.domain.preferences.UnitPreferences
import chat.ramble.domain.relay.MeshCoreHopResolution
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.MessageLinkResolver
import chat.ramble.domain.relay.NeighborGraph
import chat.ramble.domain.repository.AprsRawPacketRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NodeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The message id is fixed for the life of the instance. The APRS raw-packet repository, unit
 * preferences and link resolver default to null, and each null leaves its output flow at its
 * initial value or default. Most derived flows use WhileSubscribed(5_000), so they stop five
 * seconds after the last collector leaves; pathReceptions and pathMessage start Eagerly instead.
 */
class MessageDetailViewModel(
    private val messageId: String,
    internal val messageRepository: MessageRepository,
    private val nodeRepository: NodeRepository,
    internal val contactRepository: ContactRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val channelRepository: ChannelRepository,
    private val aprsRawPacketRepository: AprsRawPacketRepository? = null,
    /**
     * Optional unit-preference source. When null, distances are labelled
     * in [DistanceUnit.DEFAULT].
     */
    private val unitPreferences: UnitPreferences? = null,
    /**
     * Optional link resolution for the message. When null, [messageLink]
     * stays null.
     */
    private val messageLinkResolver: MessageLinkResolver? = null,
) : BaseViewModel() {

    /**
     * Written once in init, after the message loads; stays null when no message or no resolver
     * exists.
     */
    private val _messageLink = MutableStateFlow<String?>(null)
    val messageLink: StateFlow<String?> = _messageLink.asStateFlow()

    /**
     * Written once in init from the APRS raw-packet repository, keyed by messageId rather than by
     * the loaded message.
     */
    private val _rawPacket = MutableStateFlow<String?>(null)
    val rawPacket: StateFlow<String?> = _rawPacket.asStateFlow()

    /**
     * The root of most derived flows here; it is set only once, in init, so flows keyed on it
     * normally emit a single non-null message.
     */
    private val _message = MutableStateFlow<Message?>(null)
    val message: StateFlow<Message?> = _message.asStateFlow()

    /**
     * The local node that received this message (`message.nodeId`),
     * resolved once the message loads. Null until the message arrives or
     * when the node can't be found.
     */
    private val _node = MutableStateFlow<Node?>(null)
    val node: StateFlow<Node?> = _node.asStateFlow()

    /**
     * Receptions of this message for the detail panel, primary first.
     */
    val pathReceptions: StateFlow<List<PathReception>> = _message
        .map { message -> message?.allPathReceptions().orEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Which reception's path feeds the hops section. 0 is the primary
     * message.
     */
    private val _selectedReception = MutableStateFlow(0)
    /**
     * Not reset when the message changes; the value is used as an index into pathReceptions.
     */
    val selectedReception: StateFlow<Int> = _selectedReception.asStateFlow()

    /**
     * No range check here: an index past the end of pathReceptions makes pathMessage null, which
     * empties the hop resolutions and distances.
     */
    fun selectReception(index: Int) {
        _selectedReception.value = index
    }

    /**
     * The message whose path drives the hops section: the primary message
     * at index 0, otherwise the selected reception. Null until the
     * message loads.
     */
    val pathMessage: StateFlow<Message?> =
        combine(_message, _selectedReception) { primary, index ->
            if (primary == null) return@combine null
            // Only _message and _selectedReception trigger this; pathReceptions is read by its
            // current value rather than combined.
            when (index) {
                // For another index, the primary message carries that reception's path and signal.
                0 -> primary
                else -> pathReceptions.value.getOrNull(index)
                    ?.let { r -> primary.copy(pathNodeIds = r.pathNodeIds, rssi = r.rssi, snr = r.snr) }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Contacts list for resolving hop names to display names. */
    val contacts: StateFlow<List<Contact>> = contactRepository
        .observeAll()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList(),
        )

    /**
     * The set of contact ids on the receiving node's network, scoping hop
     * resolution. Null (unscoped) when the node or its network is not
     * known yet.
     */
    val restrictToContactIds: StateFlow<Set<String>?> = combine(
        _node,
        contactRepository.observeNetworkIdsByContactId(),
    ) { node, networkIdsByContactId ->
        val networkId = node?.networkId ?: return@combine null
        // An empty mapping counts as unknown and returns null, which leaves hop resolution
        // unscoped instead of restricting it to nothing.
        if (networkIdsByContactId.isEmpty()) return@combine null
        // Keeps only contacts on the node's network; for example, with node network "n1" and
        // {a→n1, b→n2, c→n1}, the result is {a, c}.
        networkIdsByContactId.filterValues { networkId in it }.keys
    }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = null,
        )

    /**
     * Neighbor graph for the receiving node; [NeighborGraph.EMPTY] when
     * there is none.
     */
    @Suppress("UNCHECKED_CAST")
    val neighborGraph: StateFlow<NeighborGraph> =
        (_node.transformLatest<Node?, Any?>(MessageDetailNeighborEdgesFlatMap(this)) as Flow<List<NeighborEdge>>)
            .map { edges -> edges.toNeighborGraph() }
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = NeighborGraph.EMPTY,
            )

    /**
     * Per-contact presence of the relays heard by the receiving node.
     */
    @Suppress("UNCHECKED_CAST")
    val relayPresenceByContactId: StateFlow<Map<String, ContactNetworkPresence>> =
        combine(
            _node.transformLatest<Node?, Any?>(MessageDetailPresenceFlatMap(this)) as Flow<Map<String, ContactNetworkPresence>>,
            neighborGraph,
            contacts,
            _node,
        ) { presence, graph, allContacts, node ->
            // With no node there is nothing to measure from, so the result is an empty map.
            if (node == null) return@combine emptyMap<String, ContactNetworkPresence>()
            presence.withGraphDistances(graph, node.hexId, node.networkId, allContacts)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = emptyMap(),
            )

    /**
     * Path corpus for the receiving node, observed via the
     * transient-coalesced path so it is not persisted.
     */
    @Suppress("UNCHECKED_CAST")
    val meshCorePathCorpus: StateFlow<MeshCorePathCorpus> =
        (_node.transformLatest<Node?, Any?>(MessageDetailPathCorpusFlatMap(this)) as Flow<MeshCorePathCorpus>)
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = MeshCorePathCorpus.EMPTY,
            )

    /**
     * Per-byte relay fingerprints for the receiving node, observed via the
     * transient-coalesced path so they are not persisted.
     */
    @Suppress("UNCHECKED_CAST")
    val relayByteFingerprints: StateFlow<Map<String, RelayByteFingerprint>> =
        (_node.transformLatest<Node?, Any?>(MessageDetailRelayFingerprintsFlatMap(this)) as Flow<Map<String, RelayByteFingerprint>>)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = emptyMap(),
            )

    /**
     * The receiving node's own position, the first endpoint of the
     * per-hop distances. Null until the node is known and has a GPS fix.
     */
    @Suppress("UNCHECKED_CAST")
    val selfPosition: StateFlow<SelfPosition?> =
        (_node.transformLatest<Node?, Any?>(MessageDetailSelfPositionFlatMap(this)) as Flow<SelfPosition?>)
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = null,
            )

    /**
     * Packet id of this Meshtastic message as hex, from the numeric tail of its id. Null on other
     * protocols or when the id has no number.
     */
    val meshPacketIdHex: StateFlow<String?> =
        combine(_message, _node) { message, node -> meshPacketIdHex(message, node) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * The receiving node's own contact id, looked up by its hex id.
     */
    val myContactId: StateFlow<String?> =
        _node
            .mapLatest { node ->
                if (node?.hexId.isNullOrEmpty()) null
                else contactRepository.findIdByHex(node.hexId, node.protocol)
            }
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = null,
            )

    /**
     * The channel name this message was received on. Resolves
     * `message.channelId`'s network-channel link to its display name;
     * null for a direct message, when the channel isn't in the store, or
     * when its name is empty.
     */
    val channelName: StateFlow<String?> =
        _message
            .mapLatest { message ->
                val channelId = message?.channelId ?: return@mapLatest null
                // message.channelId names a network channel; that record's own channelId points to
                // the channel row that holds the display name.
                val networkChannel =
                    networkChannelRepository.getById(channelId) ?: return@mapLatest null
                // An empty name is turned into null so the screen can treat it like a missing
                // channel.
                channelRepository.getById(networkChannel.channelId)?.name?.takeIf { it.isNotEmpty() }
            }
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = null,
            )

    /**
     * Which scope this MeshCore message was heard on. Null on other
     * protocols or without a scope.
     */
    val meshcoreScopeLabel: StateFlow<String?> =
        combine(_message, _node) { message, node -> meshcoreScopeLabel(message, node) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Hop resolutions for [pathMessage]. */
    val meshCoreHopResolutions: StateFlow<List<MeshCoreHopResolution>> =
        combine(
            pathMessage,
            contacts,
            restrictToContactIds,
            relayPresenceByContactId,
            meshCorePathCorpus,
        ) { message, allContacts, restrictTo, presence, corpus ->
            if (message == null) return@combine emptyList<MeshCoreHopResolution>()
            // Re-resolves on the Default dispatcher whenever any of the five inputs emits,
            // including every contact list update.
            meshCoreHopResolutions(message, allContacts, restrictTo, presence, corpus)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = emptyList(),
            )

    /** Hops of [pathMessage] that couldn't be resolved to a contact. */
    val meshCoreUnknownHopRefs: StateFlow<UnknownHopRefs> =
        combine(
            pathMessage,
            _node,
            meshCoreHopResolutions,
            meshCorePathCorpus,
            contacts,
        ) { message, node, resolutions, corpus, allContacts ->
            if (message == null) return@combine UnknownHopRefs.EMPTY
            // The distinctUntilChanged below stops equal results from being emitted again when
            // unrelated inputs change.
            meshCoreUnknownHopRefs(message, node, resolutions, corpus, allContacts)
        }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = UnknownHopRefs.EMPTY,
            )

    /** APRS path hops of the message, matched to contacts. */
    val aprsHopContacts: StateFlow<List<AprsPathHop>> =
        combine(_message, _node, contacts) { message, node, allContacts ->
            aprsHopContacts(message, node, allContacts)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = emptyList(),
            )

    /** Positions of the resolved path hops. */
    private val pathHopPositions: Flow<List<GeoPosition?>> =
        combine(meshCoreHopResolutions, aprsHopContacts) { meshCoreHops, aprsHops ->
            // An ambiguous or unplaced hop has no position.
            pathHopPositions(meshCoreHops, aprsHops)
        }

    /**
     * Per-segment and total distances of the message path, labelled in
     * the preferred distance unit. Null when nothing can be computed.
     */
    val pathDistances: StateFlow<PathDistances?> =
        combine(
            pathMessage,
            contacts,
            pathHopPositions,
            myContactId,
            selfPosition,
        ) { message, allContacts, hopPositions, selfContactId, selfGeoPosition ->
            buildPathDistanceInputs(message, allContacts, hopPositions, selfContactId, selfGeoPosition)
        }
            .combine(unitPreferences?.distanceUnit ?: flowOf(DistanceUnit.DEFAULT)) { inputs, distanceUnit ->
                // A unit change relabels every leg and the total.
                pathDistances(inputs, distanceUnit)
            }
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = null,
            )

    /**
     * The message this one replies to, looked up by its `replyToId`. Null
     * when there is no `replyToId` or it doesn't resolve.
     */
    @Suppress("UNCHECKED_CAST")
    val replyToMessage: StateFlow<Message?> =
        (_message.filterNotNull().transformLatest<Message, Any?>(MessageDetailReplyToFlatMap(this)) as Flow<Message?>)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = null,
            )

    /**
     * Messages whose `replyTo` points at this one.
     */
    @Suppress("UNCHECKED_CAST")
    val replies: StateFlow<List<Message>> =
        (_message.filterNotNull().transformLatest<Message, Any?>(MessageDetailRepliesFlatMap(this)) as Flow<List<Message>>)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Duplicate receptions recorded for this message.
     */
    @Suppress("UNCHECKED_CAST")
    val duplicates: StateFlow<List<Message>> =
        (_message.filterNotNull().transformLatest<Message, Any?>(MessageDetailDuplicatesFlatMap(this)) as Flow<List<Message>>)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Order matters: _message is set before _node, and the node lookup depends on the loaded
     * message. Flows keyed on the node start resolving only after both reads finish.
     */
    init {
        viewModelScope.launch {
            // A missing message leaves _message null, so every derived flow keeps its initial
            // value.
            val msg = messageRepository.getById(messageId)
            _message.value = msg
            // Without a resolver, or without a message, the link stays null.
            _messageLink.value = msg?.let { messageLinkResolver?.linkFor(it) }
            // Runs even when the message is missing, because it is keyed by messageId alone.
            _rawPacket.value = aprsRawPacketRepository?.get(messageId)
            if (msg != null) {
                // The node is looked up by the message's nodeId; a missing node leaves _node null
                // and every node-derived flow at its empty value.
                _node.value = nodeRepository.getById(msg.nodeId)
            }
        }
    }

    /**
     * Launches the delete and returns at once. The StateFlows above keep their loaded values after
     * deletion.
     */
    fun deleteMessage() {
        viewModelScope.launch { messageRepository.deleteById(messageId) }
    }

    internal companion object {
        const val PATH_CORPUS_LIMIT = 1000
    }
}
