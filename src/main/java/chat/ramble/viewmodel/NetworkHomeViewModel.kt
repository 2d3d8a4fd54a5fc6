/*
 * Builds the Home screen's state for whichever network the shared selection store points at. One
 * StateFlow snapshot combines the network record, its channels, the connected-node state and the
 * signal banner, and small projected StateFlows each expose one slice of it to the UI. The banner
 * parts re-query their repositories on a repeating tick so the two-hour window keeps sliding
 * forward. The remaining methods forward user actions to the selection store and NodeManager, and
 * logHomeShown times how long Home took to appear after a tap.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.AprsIdentities
import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PacketBucket
import chat.ramble.domain.model.ResolvedRelay
import chat.ramble.domain.model.SignalPoint
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.RelaySignalRepository
import chat.ramble.domain.repository.SignalSampleRepository
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.util.NodeNameLimits
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.*

/**
 * State for a Network's home: the selected network, its channels, its nodes and
 * the signal banner.
 *
 * Projected from one snapshot of the world ([HomeSnapshot]) into narrow
 * StateFlows, one per concern.
 */
class NetworkHomeViewModel(
    internal val activeSelectionStore: ActiveSelectionStore,
    internal val networkRepository: NetworkRepository,
    channelListViewModel: ChannelListViewModel,
    private val nodeManager: NodeManager,
    identityRepository: IdentityRepository,
    internal val signalSampleRepository: SignalSampleRepository,
    internal val relaySignalRepository: RelaySignalRepository,
    internal val activityRepository: ActivityRepository,
    private val contactRepository: ContactRepository,
    internal val appStateRepository: AppStateRepository,
    private val aprsIdentities: AprsIdentities,
    internal val debugLog: DebugLogManager,
) : BaseViewModel() {
    /**
     * The whole home state for the selected Network as one value.
     *
     * [isLoading] is true until the first snapshot for the selection has loaded,
     * so callers can render a loading indicator instead of an empty Network.
     */
    data class HomeSnapshot(
        val networkId: String?,
        val network: Network?,
        val channels: List<ChannelListItem>,
        val nodes: NodeState,
        val banner: BannerState,
        val isLoading: Boolean = false,
    ) {
        /**
         * EMPTY is emitted when nothing is selected, and LOADING is only the initial value of the
         * snapshot StateFlow, so isLoading is true just until the first real emission.
         */
        companion object {
            val EMPTY = HomeSnapshot(null, null, emptyList(), NodeState.EMPTY, BannerState.EMPTY)
            val LOADING = EMPTY.copy(isLoading = true)
        }
    }

    /** Connected-node state for the active Network. */
    data class NodeState(
        val activeNodeId: String?,
        val slot: ConnectionSlot?,
        val node: Node?,
        val knownNodes: List<Node>,
        val otherNodes: List<Node>,
        val identity: ActiveIdentity?,
    ) {
        companion object {
            val EMPTY = NodeState(null, null, null, emptyList(), emptyList(), null)
        }
    }

    /** A node's editable status message, with its byte limit. */
    data class StatusMessageDraft(
        val supported: Boolean,
        val status: String,
        val maxBytes: Int = 79,
        val isAprs: Boolean = false,
    )

    /** Who the radio is right now — shown on the node chip. */
    data class ActiveIdentity(
        val identityId: String?,
        val label: String,
        val isSwitchable: Boolean,
    )

    /** Recent signal history and packet activity for the signal banner. */
    data class BannerState(
        val signalSeries: List<SignalPoint>,
        val packetBuckets: List<PacketBucket>,
        val recentRelays: List<ResolvedRelay>,
    ) {
        companion object {
            val EMPTY = BannerState(emptyList(), emptyList(), emptyList())
        }
    }

    // ── Signal banner data ──

    /**
     * Ticks periodically so the banner's trailing window moves forward even when
     * nothing new has arrived.
     */
    private val bannerWindowTick: Flow<Unit> = flow {
        // The flow is cold, so every collector runs its own loop. It emits at once so the first
        // query is not delayed, then every PACKET_BUCKET_MS (10 minutes).
        while (true) {
            emit(Unit)
            delay(PACKET_BUCKET_MS)
        }
    }

    /** Known identities keyed by their key hex. */
    private val identitiesByKeyHex: Flow<Map<String, Identity>> =
        MeshtasticIdentitiesByKeyHex(identityRepository.observeAll())
            .distinctUntilChanged()

    // Both identity maps use associateBy, so if two identities share a key the last one wins. Here
    // only MeshCore private-key identities are kept, and the publicKeyHex filter guarantees the !!
    // below never throws.
    private val meshcoreIdentitiesByPublicKeyHex: Flow<Map<String, Identity>> =
        MeshcoreIdentitiesByPublicKeyHex(identityRepository.observeAll())
            .distinctUntilChanged()

    // The whole home state for the selected Network; the StateFlows below project from it.
    private val snapshot: StateFlow<HomeSnapshot> = activeSelectionStore.selection
        .flatMapLatest { selection ->
            val networkId = selection?.networkId
            // flatMapLatest cancels the previous network's pipelines when the selection changes.
            // Until the new combine emits, the StateFlow keeps holding the previous snapshot
            // rather than going back to LOADING.
            if (networkId == null) {
                flowOf(HomeSnapshot.EMPTY)
            } else {
                // The tap time only applies when the last selection was for this network.
                val timer = SwitchTimer(activeSelectionStore.lastSelection?.takeIf { it.first == networkId }?.second)

                // combine emits nothing until all four sources have emitted at least once, so the
                // first HomeSnapshot for a network is always complete.
                combine(
                    networkRepository.observeAll()
                        .map { networks -> networks.firstOrNull { it.id == networkId } }
                        .timed(timer, "network"),
                    channelListViewModel.channelsFlow(networkId).timed(timer, "channels"),
                    nodeStateFor(networkId).timed(timer, "nodes"),
                    bannerFor(networkId, timer),
                ) { network, channels, nodes, banner ->
                    HomeSnapshot(
                        networkId = networkId,
                        network = network,
                        channels = channels,
                        nodes = nodes,
                        banner = banner,
                        isLoading = false,
                    )
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), HomeSnapshot.LOADING)

    /** The Network currently shown on Home, or null if there is none. */
    val activeNetworkId: StateFlow<String?> = project(null) { it.networkId }

    /** True until the first snapshot has loaded. */
    val isLoading: StateFlow<Boolean> = project(true) { it.isLoading }

    /** The active network record, or null if there is no active network. */
    val network: StateFlow<Network?> = project(null) { it.network }

    /** Channel list items for the active network. Empty if no active network. */
    val channels: StateFlow<List<ChannelListItem>> = project(emptyList()) { it.channels }

    /** Active node selected for the current network, if any. */
    val activeNodeId: StateFlow<String?> = project(null) { it.nodes.activeNodeId }

    /** The active node, if any. */
    val activeNode: StateFlow<Node?> = project(null) { it.nodes.node }

    /** True only when the active node's slot is connected. */
    val isActiveNodeConnected: StateFlow<Boolean> = project(false) { it.nodes.slot?.isConnected ?: false }

    /** True while the active node's connection is in an unstable error state. */
    val isActiveNodeUnstable: StateFlow<Boolean> = project(false) {
        (it.nodes.slot?.state as? ConnectionState.Error)?.unstable ?: false
    }

    /** True while the active node's connection is in an error state, the case Home offers Retry for. */
    val isActiveNodeInError: StateFlow<Boolean> = project(false) { it.nodes.slot?.state is ConnectionState.Error }

    /** The nodes recently seen in the active network. */
    val knownNodes: StateFlow<List<Node>> = project(emptyList()) { it.nodes.knownNodes }

    /** Recently seen nodes in the active network other than the currently active one. */
    val otherKnownNodes: StateFlow<List<Node>> = project(emptyList()) { it.nodes.otherNodes }

    /** Resolved identity state for the currently active node. */
    val activeIdentity: StateFlow<ActiveIdentity?> = project(null) { it.nodes.identity }

    /** Signal history for the signal banner. */
    val signalSeries: StateFlow<List<SignalPoint>> = project(emptyList()) { it.banner.signalSeries }

    /** Packet activity for the signal banner. */
    val packetBuckets: StateFlow<List<PacketBucket>> = project(emptyList()) { it.banner.packetBuckets }

    /** The relay nodes the active node heard recently, resolved for display. */
    val recentRelays: StateFlow<List<ResolvedRelay>> = project(emptyList()) { it.banner.recentRelays }

    /**
     * Project a narrow slice of [snapshot], so a consumer's downstream surface
     * changes only when *its* slice changes.
     */
    private fun <T> project(
        initial: T,
        selector: (HomeSnapshot) -> T,
    ): StateFlow<T> = snapshot
        .map(selector)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), initial)

    // Up to SIGNAL_QUERY_LIMIT (256) samples come from each repository; own and relayed readings
    // are merged into 5-minute points.
    private fun signalSeriesFor(networkId: String): Flow<List<SignalPoint>> =
        combine(
            bannerWindowTick.flatMapLatest {
                // The lower bound is computed on each tick, so the window start moves by 10
                // minutes per tick. flatMapLatest drops the query that used the old bound.
                signalSampleRepository.observeForNetwork(networkId, currentTimeMs() - BANNER_WINDOW_MS, SIGNAL_QUERY_LIMIT)
            },
            bannerWindowTick.flatMapLatest {
                relaySignalRepository.observeLatestForNetwork(networkId, currentTimeMs() - BANNER_WINDOW_MS, SIGNAL_QUERY_LIMIT)
            },
        ) { own, relayed ->
            SignalSeriesMerger().invoke(own, relayed)
        }

    // distinctUntilChanged keeps unrelated edits to the network list from re-emitting the same
    // protocol and recomputing relay names.
    private fun protocolFor(networkId: String): Flow<NodeProtocol?> =
        networkRepository.observeAll()
            .map { networks -> networks.firstOrNull { it.id == networkId }?.protocol }
            .distinctUntilChanged()

    // The transform reruns whenever the active node id, any connection slot, either identity map
    // or the APRS identities change. flowOn moves that work to Dispatchers.Default.
    internal fun nodeStateFor(networkId: String): Flow<NodeState> = combine(
        activeSelectionStore.activeNodeIdFor(networkId),
        nodeManager.slots,
        identitiesByKeyHex,
        meshcoreIdentitiesByPublicKeyHex,
        aprsIdentities.byNetwork,
    ) { activeNodeId, slots, identities, meshcoreIdentities, aprsIdentityByNetwork ->
        val activeSlot = slots.firstOrNull { it.node?.id == activeNodeId }
        val activeNode = activeSlot?.node
        // Only slots with a node on this network are kept, sorted by name case-insensitively.
        val knownNodes = slots.mapNotNull { it.node }
            .filter { it.networkId == networkId }
            .sortedBy { it.displayName.lowercase() }
        // For APRS, the label comes from the byNetwork map passed into this combine, so the chip
        // updates whenever that flow emits, rather than reading aprsIdentities.current once. The
        // fallback label is the literal shown.
        val identity = activeNode?.let {
            identityOf(it, identities, meshcoreIdentities)
                // For APRS, use this Network's station identity.
                .let { base ->
                    if (it.protocol == NodeProtocol.APRS) {
                        ActiveIdentity(aprsIdentityByNetwork[networkId]?.identity?.id, aprsIdentityByNetwork[networkId]?.address?.text ?: "N0CALL", isSwitchable = true)
                    } else {
                        base
                    }
                }
        }
        // otherNodes is knownNodes minus the active node, in the same sorted order.
        NodeState(
            activeNodeId = activeNodeId,
            slot = activeSlot,
            node = activeNode,
            knownNodes = knownNodes,
            otherNodes = knownNodes.filterNot { it.id == activeNodeId },
            identity = identity,
        )
    }.flowOn(Dispatchers.Default)

    // Resolves which stored identity the radio is currently using. Every branch marks the result
    // switchable. When no identity matches, the label falls back to the node's own names.
    internal fun identityOf(
        node: Node,
        identities: Map<String, Identity>,
        meshcoreIdentities: Map<String, Identity>,
    ): ActiveIdentity = when (node.protocol) {
        NodeProtocol.MESHTASTIC -> {
            // Only the cached security section is read here, so if nothing is cached the key is
            // null and no identity is found.
            val privateKey = nodeManager.getProtocol(node.id)?.meshtastic?.cachedSecuritySection()
                ?.let { DeviceConfigSerializer.readSecurityPrivateKey(it) }
            // The mask turns a negative byte into 0–255 so each byte prints as exactly two
            // lowercase hex digits. For example, byte -1 becomes 255, giving "ff" instead of
            // "ffffffff".
            val keyHex = privateKey?.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
            val identity = keyHex?.let { identities[it] }
            ActiveIdentity(
                identityId = identity?.id,
                label = identity?.name ?: node.longName.ifEmpty { node.shortName.ifEmpty { node.displayName } },
                isSwitchable = true,
            )
        }
        NodeProtocol.MESHCORE -> {
            val selfPublicKey = nodeManager.getProtocol(node.id)?.meshcore?.selfPublicKey()
            val keyHex = selfPublicKey?.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
            // A public-key match is accepted only if NodeNameLimits.meshCoreNameMatches also
            // agrees that the identity's name fits the node's long name. Otherwise the node is
            // shown as having no known identity.
            val identity = keyHex?.let { meshcoreIdentities[it] }
                ?.takeIf { NodeNameLimits.meshCoreNameMatches(it.name, node.longName) }
            ActiveIdentity(
                identityId = identity?.id,
                label = identity?.name?.takeIf(String::isNotBlank) ?: node.longName.ifEmpty { node.displayName },
                isSwitchable = true,
            )
        }
        NodeProtocol.APRS -> {
            // This branch reads the current APRS identity once. nodeStateFor replaces this result
            // with the value from its combined byNetwork map.
            val aprs = aprsIdentities.current(node.networkId)
            ActiveIdentity(aprs?.identity?.id, aprs?.address?.text ?: "N0CALL", isSwitchable = true)
        }
    }

    // Packets are counted in 10-minute buckets.
    internal fun bannerFor(networkId: String, timer: SwitchTimer?): Flow<BannerState> = combine(
        signalSeriesFor(networkId).timed(timer, "signal"),
        bannerWindowTick
            .flatMapLatest { activityRepository.observePacketCountBuckets(networkId, PACKET_BUCKET_MS, currentTimeMs() - BANNER_WINDOW_MS) }
            .timed(timer, "packets"),
        recentRelaysFor(networkId, BANNER_RELAY_LIMIT, timer).timed(timer, "relays"),
    ) { series, packets, relays ->
        BannerState(series, packets, relays)
    }.flowOn(Dispatchers.Default)

    /** The relays behind the recent relay readings, resolved for display by name. */
    private fun recentRelaysFor(networkId: String, limit: Int, timer: SwitchTimer?): Flow<List<ResolvedRelay>> = combine(
        bannerWindowTick
            .flatMapLatest { relaySignalRepository.observeLatestForNetwork(networkId, currentTimeMs() - BANNER_WINDOW_MS) }
            .timed(timer, "relay readings"),
        contactRepository.observeAll().timed(timer, "contacts"),
        contactRepository.observePresenceByContactIdForNetwork(networkId).timed(timer, "presence"),
        protocolFor(networkId),
    ) { readings, contacts, presence, protocol ->
        RecentRelaysResolver(limit).invoke(readings, contacts, presence, protocol)
    }

    /** Announces the active node on every protocol it runs; [localOnly] keeps it to direct neighbours. */
    fun sendAdvert(localOnly: Boolean) {
        val nodeId = activeNodeId.value ?: return
        launchQuietly("Send advert") {
            val protocol = nodeManager.getProtocol(nodeId) ?: return@launchQuietly
            val node = nodeManager.slots.value.firstOrNull { it.node?.id == nodeId }?.node ?: return@launchQuietly
            protocol.meshtastic?.broadcastNodeInfo(node.shortName, node.longName, 0, if (localOnly) 0 else null)
            protocol.meshcore?.broadcastAdvert(node.shortName, !localOnly)
            protocol.aprs?.sendStatus(localOnly)
        }
    }

    fun retryActiveNode() {
        // This reads the projected StateFlow's current value. If no node is active, the call does
        // nothing.
        val activeId = activeNodeId.value ?: return
        // The reconnect runs in viewModelScope, so it is cancelled if the ViewModel is cleared
        // before it finishes.
        viewModelScope.launch { nodeManager.reconnect(activeId) }
    }

    fun selectNetwork(networkId: String) {
        // Changing the selection drives the snapshot's flatMapLatest, which rebuilds every flow
        // for the new network.
        activeSelectionStore.selectNetwork(networkId)
    }

    fun setActiveNode(networkId: String, nodeId: String) {
        activeSelectionStore.setActiveNode(networkId, nodeId)
    }

    /** Make [nodeId] the active node and connect it — the node chip's connect action. */
    fun activateNode(networkId: String, nodeId: String) {
        // The selection is updated synchronously before the connect is launched, so the chip shows
        // the new node even while the connection is still pending.
        activeSelectionStore.setActiveNode(networkId, nodeId)
        viewModelScope.launch { nodeManager.connect(nodeId) }
    }

    /**
     * The radio's editable status message and its byte cap. Without a node the
     * draft is unsupported and empty; APRS nodes get a shorter cap.
     */
    fun loadStatusMessage(nodeId: String?): StatusMessageDraft {
        nodeId ?: return StatusMessageDraft(false, "")
        // This is a one-off synchronous read of the current slots. A node not present in any slot
        // counts as non-APRS and gets the 79-byte cap.
        val node = nodeManager.slots.value.firstOrNull { it.node?.id == nodeId }?.node
        val isAprs = node?.protocol == NodeProtocol.APRS
        return StatusMessageDraft(
            supported = nodeManager.supportsStatusMessage(nodeId),
            status = nodeManager.statusMessageOf(nodeId).orEmpty(),
            maxBytes = if (isAprs) 62 else 79,
            isAprs = isAprs,
        )
    }

    // A null id is ignored. The write is launched in the background and returns nothing, so
    // callers see no success or failure here.
    fun saveStatusMessage(nodeId: String?, status: String) {
        nodeId ?: return
        viewModelScope.launch { nodeManager.setStatusMessage(nodeId, status) }
    }

    /** The tap this Home was last reported against, so each tap is logged once. */
    private var lastShownTapMs: Long? = null

    /** Logs the span from the tap that selected [networkId] to Home showing it, as one event. */
    fun logHomeShown(networkId: String) {
        // With no recorded tap there is nothing to time, so nothing is logged.
        val tap = activeSelectionStore.lastSelection ?: return
        val (tappedNetworkId, tapMs) = tap
        // Logging happens only when the last tap was for this same network and that tap has not
        // been logged before. Repeated calls for one tap, such as on recomposition, log once.
        if (tappedNetworkId != networkId || tapMs == lastShownTapMs) return
        lastShownTapMs = tapMs

        // The network's name is used only if the snapshot already holds this network. Otherwise
        // the raw id is logged.
        val name = snapshot.value.network?.takeIf { it.id == networkId }?.name ?: networkId
        // The elapsed time is measured from the tap's timestamp to now. For example, a tap at
        // 1,000 ms and a call at 1,350 ms logs "350 ms after tap".
        debugLog.log(
            nodeId = "",
            nodeShortName = "",
            direction = DebugLogEntry.Direction.EVENT,
            summary = "Home showed $name: ${currentTimeMs() - tapMs} ms after tap",
        )
    }

    // A 2-hour window (7,200,000 ms) split into 10-minute packet buckets (600,000 ms) gives at
    // most 12 packet buckets in the banner.
    companion object {
        /** How far back Home charts signal and packet activity. */
        const val BANNER_WINDOW_MS = 2 * 60 * 60_000L

        /** Bucket width for the packets dimension. */
        const val PACKET_BUCKET_MS = 10 * 60_000L

        /** Bucket width for the signal dimension. */
        private const val SIGNAL_BUCKET_MS = 5 * 60_000L

        /** Max relay nodes listed in the banner's recent-relays section. */
        private const val BANNER_RELAY_LIMIT = 2

        /** Maximum number of signal samples queried for the banner. */
        private const val SIGNAL_QUERY_LIMIT = 256
    }
}
