/*
 * Connects app nodes to slots on multi-node radio devices and keeps a local record of each device.
 * Sessions come from one shared MultiNodeSessions registry, which calls back into openLink for the
 * transport, hello for the greeting, the bound-slot and token lookups, and onSessionReady once a
 * device answers. onSessionReady saves the device record, gives the device a TCP management token
 * over BLE or remembers the link's device id over TCP, and keeps the record in step with later
 * slot changes. Callers check sessions out and back in through open/release or withSession. The
 * offer methods compare stored devices and nodes against a network and report whether a device is
 * already on it, has a matching unbound slot, or could host it.
 */
package chat.ramble.connection.multinode

import chat.ramble.connection.ble.BleTransport
import chat.ramble.connection.ble.MultiNodeBle
import chat.ramble.connection.tcp.TcpTransport
import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.MultiNodeDevice
import chat.ramble.domain.model.MultiNodeLink
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.rmnIdHex
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.MultiNodeDeviceRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.notification.AppForegroundTracker
import chat.ramble.protocol.Transport
import chat.ramble.protocol.multinode.RmnBehaviourConfig
import chat.ramble.protocol.multinode.RmnCapabilities
import chat.ramble.protocol.multinode.RmnChannel
import chat.ramble.protocol.multinode.RmnDeviceConfig
import chat.ramble.protocol.multinode.RmnDeviceInfo
import chat.ramble.protocol.multinode.RmnIdentityConfig
import chat.ramble.protocol.multinode.RmnProtocol
import chat.ramble.protocol.multinode.RmnRadioConfig
import chat.ramble.protocol.multinode.RmnResult
import chat.ramble.protocol.multinode.RmnSlot
import chat.ramble.protocol.multinode.RmnSlotConfig
import chat.ramble.protocol.multinode.RmnToDevice
import chat.ramble.util.HexCodec
import chat.ramble.util.currentTimeMs
import chat.ramble.util.secureRandomBytes
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Orchestrates hosting nodes over multi-node radio devices.
 *
 * It owns one [MultiNodeSessions] registry, tracks the binding between Ramble nodes and the slots they
 * run on, and hands each bound node a [SlotBridgeTransport] through [createSlotTransport].
 *
 * The TCP transport is pinned to [TcpTransport.Framing.RMN].
 *
 * **TCP authentication.** Over BLE, Ramble gives each device a 32-byte token the first time it talks to
 * it, stores it by device id, and presents it in the HELLO of every TCP connection to that device.
 */
class MultiNodeManager(
    private val scope: CoroutineScope,
    private val nodeRepository: NodeRepository,
    private val deviceRepository: MultiNodeDeviceRepository,
    private val appStateRepository: AppStateRepository,
    private val debugLog: DebugLogManager,
    private val appForegroundTracker: AppForegroundTracker,
    private val appVersion: String = "",
    // Both optional: without either one, slots get no app channels.
    private val channelAssignmentRepository: ChannelAssignmentRepository? = null,
    private val channelRepository: ChannelRepository? = null,
) {

    /**
     * The registry is built once per manager and gets its callbacks here. isBound and tcpToken
     * receive raw ids and convert them with rmnIdHex, so they match the hex strings kept in the
     * node and app-state repositories. onDrop only logs.
     */
    val sessions = MultiNodeSessions(
        scope = scope,
        openLink = ::openLink,
        hello = ::hello,
        isSlotBound = { deviceId, slotUid -> boundNodeId(rmnIdHex(deviceId), rmnIdHex(slotUid)) != null },
        tokenFor = { rmnIdHex(it).let { id -> tcpToken(id) } },
        onSessionReady = { link, session -> onSessionReady(link, session) },
        log = { message -> log(message) },
    )

    /** Hosted devices, live from the database. */
    val devices: Flow<List<MultiNodeDevice>> = deviceRepository.observeAll()

    /** The slot bridges created by [createSlotTransport], by node id. */
    private val bridges = mutableMapOf<String, SlotBridgeTransport>()

    /** The slot collector of the latest ready session, by link key. */
    private val slotWatchers = ConcurrentHashMap<String, Job>()

    /** One [Transport] per registered node, bridging it to its slot on the multi-node. */
    fun createSlotTransport(node: Node): Transport {
        // The cast is unchecked. A node whose params are not MultiNode throws ClassCastException
        // here, before any bridge is made.
        val params = node.connectionParams as ConnectionParams.MultiNode
        // This logger is scoped to the node, so bridge events land under the node's id and short
        // name rather than under the shared multinode tag used by log.
        val nodeLog: (String) -> Unit = {
            debugLog.log(node.id, node.shortName, DebugLogEntry.Direction.EVENT, it)
        }
        // Each load reads assignments afresh through appChannels, so a bridge sees assignment
        // changes without being rebuilt.
        val channelStore = object : AppChannelStore {
            override suspend fun load(): List<AppChannel> = appChannels(node.id)
        }
        // Both bridges share the sessions, params, channel store and logger. Only the Meshtastic
        // bridge also gets a retry planner.
        val transport: SlotBridgeTransport = when (node.protocol) {
            NodeProtocol.MESHTASTIC -> MeshtasticSlotBridge(
                sessions = sessions,
                params = params,
                channels = channelStore,
                // The node's stored DM retry setting, read each time it is asked for.
                retryPlanner = {
                    MeshCoreDmRetryPolicy.fromStorage(appStateRepository.get(AppStateKeys.meshCoreRetries(node.id)))
                },
                log = nodeLog,
            )
            NodeProtocol.MESHCORE -> MeshCoreSlotBridge(sessions, params, channelStore, nodeLog)
            // APRS is rejected with IllegalArgumentException, so callers must keep APRS nodes away
            // from this method.
            NodeProtocol.APRS -> throw IllegalArgumentException("A multi-node slot cannot be an APRS node")
        }
        // A later call for the same node id replaces the earlier bridge in the map. From then on
        // refreshAppChannels reaches only the newest one.
        bridges[node.id] = transport
        return transport
    }

    /**
     * The app's channels assigned to [nodeId] as a slot table, excluding slot 0. Channels without a
     * PSK are left out.
     */
    private suspend fun appChannels(nodeId: String): List<AppChannel> {
        val assignments = channelAssignmentRepository ?: return emptyList()
        val channels = channelRepository ?: return emptyList()
        // Slot index 0 is dropped whatever channel is assigned there. For example, assignments at
        // slots 0, 1 and 2 yield at most two entries, for slots 1 and 2.
        return assignments.getForNode(nodeId)
            .filter { it.slotIndex != 0 }
            .mapNotNull { assignment ->
                val channel = channels.getById(assignment.channelId) ?: return@mapNotNull null
                // An assignment whose channel row is gone, or whose channel has no PSK, is dropped
                // rather than sent with an empty key.
                val psk = channel.psk ?: return@mapNotNull null
                AppChannel(assignment.slotIndex, channel.name, psk, cached = assignment.cached)
            }
    }

    /**
     * Re-sync the slot running for [nodeId] with its stored channel assignments. Does nothing when no
     * connected bridge exists for it.
     */
    suspend fun refreshAppChannels(nodeId: String) {
        // A missing or disconnected bridge is skipped, and nothing is queued for later.
        bridges[nodeId]?.takeIf { it.isConnected }?.refreshAppChannels()
    }

    /**
     * Whether [node]'s slot can reach the app's channels. Reads the live session when there is one,
     * otherwise the capabilities recorded at the device's last connection, otherwise nothing.
     */
    suspend fun watchesChannels(node: Node): Boolean {
        // Nodes that are not multi-node answer false instead of throwing, unlike the cast in
        // createSlotTransport.
        val params = node.connectionParams as? ConnectionParams.MultiNode ?: return false
        // peek checks no session out, so no release is needed here. A live session whose
        // capabilities are still null falls through to the stored record.
        val features = sessions.peek(params.link)?.capabilities?.value?.features
            ?: deviceRepository.getById(params.deviceId)?.capabilities?.features
        // If neither source has features, null is passed on and AppChannelTable.watches decides.
        return AppChannelTable.watches(features)
    }

    /** Check out a session; pair every call with [release]. */
    suspend fun open(link: MultiNodeLink): MultiNodeSession = sessions.acquire(link)

    /**
     * This must receive the same session that open returned for this link.
     */
    suspend fun release(link: MultiNodeLink, session: MultiNodeSession) {
        sessions.release(link, session)
    }

    /** Check out, run [block], check back in - however [block] ends. */
    suspend fun <T> withSession(link: MultiNodeLink, block: suspend (MultiNodeSession) -> T): T {
        // open sits outside the try, so if acquiring fails there is nothing to release.
        val session = open(link)
        try {
            // The finally block releases on a normal return, on an exception and on cancellation
            // alike.
            return block(session)
        } finally {
            release(link, session)
        }
    }

    /** Would [config] be accepted by the device? */
    suspend fun validate(link: MultiNodeLink, config: RmnSlotConfig): RmnResult = withSession(link) {
        // A refusal comes back as the RmnResult rather than as an exception, unlike addSlot and
        // removeSlot.
        it.validateSlotConfig(config)
    }

    suspend fun addSlot(link: MultiNodeLink, config: RmnSlotConfig): RmnSlot = withSession(link) {
        // A refusal becomes a MultiNodeException carrying refusal's text, keeping the device's
        // own message instead of a bare protocol code.
        AddSlotRequest(it, config, this@MultiNodeManager)()
    }

    /**
     * Only the device's slot is removed. No node record is changed here, even if a node is bound
     * to the slot.
     */
    suspend fun removeSlot(link: MultiNodeLink, slotUid: Long) {
        withSession(link) {
            RemoveSlotRequest(it, slotUid, this@MultiNodeManager)()
        }
    }

    /**
     * The slot uid is stored as hex through rmnIdHex, the same form that boundNodeId and offer
     * compare against.
     */
    fun slotParams(device: MultiNodeDevice, slot: RmnSlot) =
        ConnectionParams.MultiNode(device.deviceId, rmnIdHex(slot.slotUid), device.link)

    /** The binding of [slotUid] changed: invalidate it in the live session on [link], if there is one. */
    suspend fun bindingChanged(link: MultiNodeLink, slotUid: Long) {
        // Only a live session on the link is touched. Without one, nothing happens.
        sessions.peek(link)?.invalidateBinding(slotUid)
    }

    /**
     * The devices relevant to [network]: one with a matching slot, bound or not, or one with a free
     * slot that can host the network.
     */
    suspend fun offersFor(network: Network): List<MultiNodeOffer> {
        // Nodes are loaded once and shared across every device's offer check, rather than queried
        // once per device.
        val nodes = nodeRepository.getAll()
        return deviceRepository.getAll().mapNotNull { offer(it, network, nodes) }
    }

    /**
     * The offers are recomputed whenever either the device table or the node table emits, so
     * binding a node updates them without any device change.
     */
    fun observeOffers(network: Network): Flow<List<MultiNodeOffer>> =
        combine(deviceRepository.observeAll(), nodeRepository.observeAll()) { devices, nodes ->
            devices.mapNotNull { offer(it, network, nodes) }
        }

    private fun offer(device: MultiNodeDevice, network: Network, nodes: List<Node>): MultiNodeOffer? {
        // Only the first matching slot counts. A second slot on the same network is never offered.
        val slot = device.slots.firstOrNull { slotMatches(it, network) }
        if (slot != null) {
            // The comparison is between hex strings: slot.slotUid is converted with rmnIdHex to
            // match the params stored on the node.
            val bound = nodes.firstOrNull {
                val params = it.connectionParams as? ConnectionParams.MultiNode ?: return@firstOrNull false
                params.deviceId == device.deviceId && params.slotUid == rmnIdHex(slot.slotUid)
            }
            return if (bound != null) {
                MultiNodeOffer(device, MultiNodeOffer.State.ON_NETWORK, slot, bound.id)
            } else {
                // A matching slot exists on the device, but no node points at it.
                MultiNodeOffer(device, MultiNodeOffer.State.UNBOUND_MATCH, slot)
            }
        }
        // A free-slot offer needs three things: at least one free slot, recorded capabilities, and
        // a port that canHost the network. A device with no recorded capabilities is never
        // offered.
        if (device.freeSlots <= 0) return null
        val caps = device.capabilities ?: return null
        if (!canHost(caps, network)) return null
        return MultiNodeOffer(device, MultiNodeOffer.State.FREE_SLOT)
    }

    /** The transport a [link] connects over. */
    internal fun openLink(link: MultiNodeLink): Transport = when (link.type) {
        // Each call builds a new transport. The registry decides when to call this.
        MultiNodeLink.Type.BLE -> BleTransport(
            params = ConnectionParams.Ble(link.bleAddress, link.bleName),
            // Fixed, not negotiated: multi-node BLE always uses this protocol and profile.
            protocol = NodeProtocol.MESHCORE,
            isAppInForeground = { appForegroundTracker.isInForeground },
            profile = MultiNodeBle.PROFILE,
        )
        // RMN framing rather than the transport's default.
        MultiNodeLink.Type.TCP -> TcpTransport(link.host, link.port, framing = TcpTransport.Framing.RMN)
    }

    /**
     * The HELLO a fresh connection sends, built per link: over TCP it carries the stored management
     * token, empty when none is stored; over BLE the token is always empty.
     */
    internal suspend fun hello(link: MultiNodeLink): RmnToDevice.Hello = RmnToDevice.Hello(
        appVersion = appVersion,
        clientId = clientId(),
        clientName = "Ramble",
        authToken = when (link.type) {
            // tcpToken returns null when no device id or token is known. The elvis below turns
            // that null into an empty token, the same thing BLE sends.
            MultiNodeLink.Type.TCP -> tcpToken(link)
            MultiNodeLink.Type.BLE -> byteArrayOf()
        } ?: byteArrayOf(),
    )

    /** The stored TCP token for [deviceId], if there is a non-empty one. */
    private suspend fun tcpToken(deviceId: String): ByteArray? =
        appStateRepository.get("$TCP_TOKEN_KEY_PREFIX$deviceId")
            ?.let(HexCodec::decodeOrNull)
            ?.takeIf { it.isNotEmpty() }

    /**
     * The stored TCP token for a link, found by the device id last seen on it. TCP cannot learn a
     * device's id without connecting, so the id is remembered per link, falling back to a saved device
     * on the same link.
     */
    private suspend fun tcpToken(link: MultiNodeLink): ByteArray? {
        // The lookup order is: the id remembered for this link key, then the first saved device
        // whose link has the same key, else no token. For example, a link never stored under the
        // prefix still gets a token if a saved device's link has the same key.
        val deviceId = appStateRepository.get("$TCP_LINK_KEY_PREFIX${link.key}")
            ?: deviceRepository.getAll().firstOrNull { it.link.key == link.key }?.deviceId
            ?: return null
        return tcpToken(deviceId)
    }

    /**
     * Give [deviceId] a management token, once, if none is stored for it. A stored token is never
     * replaced.
     */
    private suspend fun provisionTcpToken(deviceId: String, session: MultiNodeSession) {
        // This returns early when a non-empty token is already stored, so later BLE sessions never
        // rotate it.
        if (tcpToken(deviceId) != null) return
        val token = secureRandomBytes(TCP_TOKEN_BYTES)
        // The device receives the token first, and it is stored locally only after the device
        // accepts it. A refusal therefore leaves nothing stored, and the next BLE session tries
        // again with new bytes.
        val result = session.request(
            RmnToDevice.SetDeviceConfig(RmnDeviceConfig(tcpAuthToken = token)),
        )
        if (!result.ok) {
            log("Multi-node $deviceId: TCP token not set: ${result.code} ${result.message}")
            return
        }
        // The token is stored as hex, which tcpToken decodes with HexCodec.decodeOrNull.
        appStateRepository.set("$TCP_TOKEN_KEY_PREFIX$deviceId", HexCodec.encode(token))
        log("Multi-node $deviceId: TCP token set")
    }

    /** Identifies this phone to multi-node devices; persisted and stable across reconnects. */
    @Volatile
    private var clientId: ByteArray? = null

    /**
     * After the first call, the id is served from the volatile field. A stored value that fails to
     * decode counts as absent, and a new 16-byte id is generated and saved over it.
     */
    private suspend fun clientId(): ByteArray {
        clientId?.let { return it }
        val stored = appStateRepository.get(CLIENT_ID_KEY)?.let(HexCodec::decodeOrNull)
        val id = stored ?: secureRandomBytes(16).also { appStateRepository.set(CLIENT_ID_KEY, HexCodec.encode(it)) }
        clientId = id
        return id
    }

    /**
     * Record what a freshly-connected device reports. The saved record is keyed by the device id the
     * device currently reports.
     */
    internal suspend fun onSessionReady(link: MultiNodeLink, session: MultiNodeSession) {
        // Without device info, the method returns before anything is saved or given a token.
        val info = session.deviceInfo.value ?: return
        val deviceId = rmnIdHex(info.deviceId)
        // Saved devices on this link under another id are only reported, not changed.
        val relisted = deviceRepository.getAll().filter { it.link.key == link.key && it.deviceId != deviceId }
        for (stale in relisted) {
            log("Multi-node ${link.displayName}: now reports id $deviceId; it was ${stale.deviceId} (${label(stale)})")
        }

        // Best-effort: a failed save is logged rather than thrown.
        suspend fun saveQuietly() {
            // Cancellation is rethrown so that a cancelled caller still stops. Any other failure
            // is only logged.
            try {
                saveDevice(deviceId, info, link, session)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("Multi-node $deviceId: record not saved: ${e.message}")
            }
        }

        // The first save runs before the token step, so the device's record exists even if that
        // step fails.
        saveQuietly()
        // BLE provisions the device's TCP token; TCP remembers which device id answered on this link.
        try {
            when (link.type) {
                // Only BLE creates the token. A TCP connection cannot create the token it would
                // itself need to present.
                MultiNodeLink.Type.BLE -> provisionTcpToken(deviceId, session)
                // The id saved here is the first thing tcpToken(link) consults on the next TCP
                // connection over this link.
                MultiNodeLink.Type.TCP -> appStateRepository.set("$TCP_LINK_KEY_PREFIX${link.key}", deviceId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("Multi-node $deviceId: TCP token step failed: ${e.message}")
        }
        // Keep the saved record in step with the session's slots.
        val watcher = scope.launch {
            // The collector is launched, not awaited, so onSessionReady returns while it keeps
            // running in the manager's scope until the next session on this link replaces it.
            // Each slot emission rewrites the whole record.
            session.slots.collect { saveQuietly() }
        }
        slotWatchers.put(link.key, watcher)?.cancel()
        // The message reads, for example, "3/8 slots", or "3/? slots" when no capabilities are
        // known.
        log("Multi-node ${info.name.ifEmpty { deviceId }}: ${session.slots.value.size}/${session.capabilities.value?.maxSlots ?: "?"} slots")
    }

    private suspend fun saveDevice(
        deviceId: String,
        info: RmnDeviceInfo,
        link: MultiNodeLink,
        session: MultiNodeSession,
    ) {
        // The name falls back from the reported name to the previously saved one, then to the
        // link's display name. An empty reported name therefore never blanks a saved name.
        val previous = deviceRepository.getById(deviceId)
        val name = info.name.ifEmpty { previous?.name ?: link.displayName }
        // upsert writes the record under this id, taking every field from this session and
        // stamping lastSeenMs with the current time.
        deviceRepository.upsert(
            MultiNodeDevice(
                deviceId = deviceId,
                name = name,
                link = link,
                hwModel = info.hwModel,
                fwVersion = info.fwVersion,
                // The live capabilities, or the ones last recorded while the session has none.
                capabilities = session.capabilities.value ?: previous?.capabilities,
                slots = session.slots.value,
                lastConnectedMs = currentTimeMs(),
            ),
        )
    }

    /** The node already pointing at this slot, if any. */
    private suspend fun boundNodeId(deviceId: String, slotUid: String): String? =
        nodeRepository.getAll().firstOrNull {
            // Every node is scanned on each call. If several nodes point at the same slot, the
            // first one wins.
            val params = it.connectionParams as? ConnectionParams.MultiNode ?: return@firstOrNull false
            params.deviceId == deviceId && params.slotUid == slotUid
        }?.id

    private fun log(message: String) {
        // All manager-level events share the "multinode" id and the "MN" short name, separate from
        // the per-node bridge logs.
        debugLog.log("multinode", "MN", DebugLogEntry.Direction.EVENT, message)
    }

    /** What a refusal said, not just its code: the message and the validation issues, or the code alone. */
    internal fun refusal(res: RmnResult): String {
        // Example: message "bad config" with issues "freq out of range" and "" gives "bad config;
        // freq out of range". When everything is blank, the code text is used instead.
        val text = (listOf(res.message) + res.issues.map { it.message })
            .filter { it.isNotBlank() }
            .joinToString("; ")
        return text.ifEmpty { "The multi-node refused (${res.code})" }
    }

    companion object {
        private const val CLIENT_ID_KEY = "multinode.clientId"
        /** Sync words by firmware family. */
        const val MESHTASTIC_SYNC_WORD = 0x2b
        /**
         * slotConfigFor picks between these by the slot's protocol.
         */
        const val MESHCORE_SYNC_WORD = 0x12
        /** 32-byte management secret, stored as hex under this key per device id. */
        private const val TCP_TOKEN_KEY_PREFIX = "multinode.tcpToken."

        /** Device id last reached over a TCP link, stored under this key per link key. */
        private const val TCP_LINK_KEY_PREFIX = "multinode.tcpLink."

        /** Size of a generated TCP token. */
        private const val TCP_TOKEN_BYTES = 32

        /**
         * Protocols with no multi-node counterpart map to UNSPECIFIED. slotMatches and canHost
         * then compare that value as it is.
         */
        fun rmnProtocol(p: NodeProtocol) = when (p) {
            NodeProtocol.MESHTASTIC -> RmnProtocol.MESHTASTIC
            NodeProtocol.MESHCORE -> RmnProtocol.MESHCORE
            else -> RmnProtocol.UNSPECIFIED
        }

        /**
         * This is the inverse of rmnProtocol for the two shared protocols. Anything else gives
         * null, not a default.
         */
        fun nodeProtocol(p: RmnProtocol) = when (p) {
            RmnProtocol.MESHTASTIC -> NodeProtocol.MESHTASTIC
            RmnProtocol.MESHCORE -> NodeProtocol.MESHCORE
            else -> null
        }

        /** Whether [slot] runs exactly this network's radio configuration. */
        fun slotMatches(slot: RmnSlot, network: Network): Boolean {
            // A slot without a radio block never matches. The network's fields are nullable and
            // compared by equality, so a network with no frequency matches no slot.
            val radio = slot.config.radio ?: return false
            return radio.protocol == rmnProtocol(network.protocol) &&
                network.frequency == radio.frequencyHz &&
                network.bandwidth == radio.bandwidthHz &&
                network.spreadFactor == radio.spreadingFactor
        }

        /**
         * Whether some radio port of [caps] can run [network]'s radio configuration - protocol, the
         * frequency inside a supported range, and the bandwidth and SF when the port restricts them.
         */
        fun canHost(caps: RmnCapabilities, network: Network): Boolean {
            val protocol = rmnProtocol(network.protocol)
            // If frequency, bandwidth or SF is missing, the network cannot be checked and the
            // answer is false.
            val frequency = network.frequency ?: return false
            val bandwidth = network.bandwidth ?: return false
            val spreadingFactor = network.spreadFactor ?: return false
            // Frequency ranges are inclusive at both ends. An empty bandwidth list or a zero sfMin
            // or sfMax means no limit. Example: SF 12 passes on a port with sfMin 7 and sfMax 0,
            // but fails if sfMax is 11.
            return caps.radioPorts.any { port ->
                protocol in port.protocols &&
                    port.freqRanges.any { frequency in it.minHz..it.maxHz } &&
                    (port.bandwidthsHz.isEmpty() || bandwidth in port.bandwidthsHz) &&
                    (port.sfMin == 0 || spreadingFactor >= port.sfMin) &&
                    (port.sfMax == 0 || spreadingFactor <= port.sfMax)
            }
        }

        /**
         * The slot configuration for a network, using the protocol's canonical sync word.
         */
        fun slotConfigFor(
            network: Network,
            longName: String,
            shortName: String,
            /** Private key for the slot's identity, or null. */
            privateKey: ByteArray? = null,
            codingRate: Int = 5,
            txPowerDbm: Int = 0,
        ): RmnSlotConfig {
            val protocol = rmnProtocol(network.protocol)
            // Missing network radio values are written as 0, not rejected. This method does not
            // call canHost.
            return RmnSlotConfig(
                radio = RmnRadioConfig(
                    protocol = protocol,
                    frequencyHz = network.frequency ?: 0L,
                    bandwidthHz = network.bandwidth ?: 0,
                    spreadingFactor = network.spreadFactor ?: 0,
                    codingRate = codingRate,
                    syncWord = if (protocol == RmnProtocol.MESHCORE) MESHCORE_SYNC_WORD else MESHTASTIC_SYNC_WORD,
                    txPowerDbm = txPowerDbm,
                ),
                identity = RmnIdentityConfig(privateKey = privateKey, longName = longName, shortName = shortName),
                // Meshtastic slots get a hop limit of 7; MeshCore slots carry no behaviour block.
                behaviour = if (protocol == RmnProtocol.MESHTASTIC) {
                    RmnBehaviourConfig(defaultHopLimit = 7)
                } else {
                    null
                },
                // The network's public channel, primary when it sits in slot 0.
                channels = if (network.hasPublicChannel) {
                    // The public channel keeps the network's slot index. pub is true only at index
                    // 0, and a missing PSK is sent as an empty key.
                    listOf(
                        RmnChannel(
                            index = network.publicChannelSlotIndex,
                            name = network.publicChannelName,
                            secret = network.publicChannelPsk ?: ByteArray(0),
                            primary = network.publicChannelSlotIndex == 0,
                        ),
                    )
                } else {
                    emptyList()
                },
            )
        }

        /** A device's name, falling back to its link's display name. */
        fun label(device: MultiNodeDevice): String = device.name.ifEmpty { device.link.displayName }
    }
}
