/*
 * Runs the multi-node screen: it discovers devices over BLE and mDNS, opens one device session,
 * and turns that session's slots and status into a screen model. connect is the only path that
 * opens a session. It records the link and session together, and releaseSession clears them
 * together. While a session is open, a collector merges its slot and status flows with the stored
 * networks and nodes and rebuilds State.Connected on every change. The slot actions need that
 * session and report failures through error rather than state, and bind links a device slot to a
 * stored node.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.connection.ble.BleDiscoveredDevice
import chat.ramble.connection.ble.BleScanner
import chat.ramble.connection.multinode.MultiNodeManager
import chat.ramble.connection.multinode.MultiNodeOffer
import chat.ramble.connection.multinode.MultiNodeSession
import chat.ramble.connection.tcp.MdnsDiscovery
import chat.ramble.connection.tcp.MdnsServiceInfo
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.MultiNodeDevice
import chat.ramble.domain.model.MultiNodeLink
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.rmnIdHex
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.multinode.RmnDeviceStatus
import chat.ramble.protocol.multinode.RmnSlot
import chat.ramble.protocol.multinode.RmnToDevice

import java.util.concurrent.CancellationException
import kotlin.math.round

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the multi-node screen.
 *
 *  - **Discovery** runs the BLE scan and mDNS service discovery at once.
 *
 *  - **Sessions** are held one at a time and released before another is opened
 *    or the screen goes away.
 *
 *  - **Slots** are joined to networks, bound to nodes and removed through the
 *    open session. A new slot config is validated by the device before it is
 *    added.
 *
 *  - **Offers** and **siblings** answer other screens' questions about which
 *    multi-nodes carry a network or share a device with a node.
 */
class MultiNodeViewModel(
    internal val multiNodeManager: MultiNodeManager,
    private val nodeManager: NodeManager,
    internal val nodeRepository: NodeRepository,
    internal val networkRepository: NetworkRepository,
    private val identityRepository: IdentityRepository,
    internal val bleScanner: BleScanner,
    internal val mdnsDiscovery: MdnsDiscovery
) : BaseViewModel() {

    /** What the screen shows. */
    sealed class State {
        /**
         * Shown before any connect, and while releaseSession runs at the start of connect, since
         * it never resets the state.
         */
        data object Idle : State()
        /**
         * Carries the link's display name while the manager opens the session.
         */
        data class Connecting(val label: String) : State()
        /**
         * Rebuilt on every emission of the session collector started in connect.
         */
        data class Connected(val device: MultiNodeDeviceItem) : State()
        /**
         * Set when opening fails, the device id does not match, or connectKnown cannot find the
         * saved device.
         */
        data class Failed(val message: String) : State()
    }

    internal val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * True while a launchAction block runs and set back to false in its finally block, whether the
     * block succeeds or fails.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Written by discovery failures and slot actions, and held until clearError; a connect failure
     * goes to state as Failed instead.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Holds one entry per address, kept strongest signal first.
     */
    internal val _discoveredBle = MutableStateFlow<List<BleDiscoveredDevice>>(emptyList())
    val discoveredBle: StateFlow<List<BleDiscoveredDevice>> = _discoveredBle.asStateFlow()

    internal val _discoveredTcp = MutableStateFlow<List<MdnsServiceInfo>>(emptyList())
    val discoveredTcp: StateFlow<List<MdnsServiceInfo>> = _discoveredTcp.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the manager's device flow collected for five seconds after the
     * last subscriber leaves.
     */
    val knownDevices: StateFlow<List<MultiNodeDevice>> = multiNodeManager.devices
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Parent of the BLE and mDNS collectors, so cancelling it stops both.
     */
    private var scanJob: Job? = null
    private var session: MultiNodeSession? = null
    /**
     * Collector that maps the open session to State.Connected, and it is cancelled in
     * releaseSession.
     */
    private var sessionJob: Job? = null
    /**
     * Set and cleared together with session; the slot actions treat a null link as not connected.
     */
    private var link: MultiNodeLink? = null
    /**
     * Bumped by every connect and close; a connect whose open returns after a newer bump drops its
     * session.
     */
    private var connectGeneration = 0

    // -- discovery ------------------------------------------------------------

    /** Scans BLE and mDNS at once. */
    fun startDiscovery() {
        // Restarting drops the previous scan and its results, so stale devices never carry over.
        scanJob?.cancel()
        _discoveredBle.value = emptyList()
        _discoveredTcp.value = emptyList()
        scanJob = viewModelScope.launch {
            launch {
                bleScanner.scanMultiNode()
                    .catch { _error.value = "Bluetooth scan failed: ${it.message}" }
                    .collect { device ->
                        val list = _discoveredBle.value
                        // Deduplicates by address and keeps the first sighting, so a later report
                        // for the same address does not change its signal strength or its place in
                        // the list.
                        if (list.none { it.address == device.address }) {
                            _discoveredBle.value = (list + device).sortedByDescending { it.rssi }
                        }
                    }
            }
            launch {
                mdnsDiscovery.discoverMultiNode()
                    .catch { _error.value = "Network discovery failed: ${it.message}" }
                    .collect { service ->
                        val list = _discoveredTcp.value
                        // Deduplicates by service name and keeps the services in the order they
                        // arrive.
                        if (list.none { it.name == service.name }) {
                            _discoveredTcp.value = list + service
                        }
                    }
            }
        }
    }

    fun stopDiscovery() {
        scanJob?.cancel()
        scanJob = null
    }

    // -- connecting -----------------------------------------------------------

    fun connectBle(address: String, name: String) {
        connect(MultiNodeLink.ble(address, name))
    }

    fun connectTcp(host: String, port: Int = 4410) {
        // Surrounding whitespace is trimmed from the host before the link is built.
        connect(MultiNodeLink.tcp(host.trim(), port))
    }

    fun connectKnown(deviceId: String) {
        viewModelScope.launch {
            // first() takes the current snapshot of saved devices rather than waiting for changes.
            val device = multiNodeManager.devices.first().firstOrNull { it.deviceId == deviceId }
            if (device == null) {
                // Any session already open stays open on this path because connect is never
                // reached.
                _state.value = State.Failed("Ramble doesn't know that multi-node any more")
                return@launch
            }
            // Passing the saved id lets connect reject a different device found at the same
            // address.
            connect(device.link, expectedDeviceId = deviceId)
        }
    }

    fun connect(newLink: MultiNodeLink, expectedDeviceId: String? = null) {
        // Discovery stops synchronously, before the coroutine below runs.
        stopDiscovery()
        val generation = ++connectGeneration
        viewModelScope.launch {
            // One session at a time.
            releaseSession()
            _state.value = State.Connecting(newLink.displayName)
            try {
                val opened = multiNodeManager.open(newLink)
                if (generation != connectGeneration) {
                    // A later connect or close has taken over, so this session is not kept.
                    runCatching { multiNodeManager.release(newLink, opened) }
                    return@launch
                }
                // The id check below is skipped when the device has not reported its info yet,
                // because openedDeviceId is then null.
                val openedDeviceId = opened.deviceInfo.value?.let { rmnIdHex(it.deviceId) }
                if (expectedDeviceId != null &&
                    openedDeviceId != null &&
                    openedDeviceId != expectedDeviceId
                ) {
                    // The mismatched session is released before the throw, since it was never
                    // stored in link or session.
                    multiNodeManager.release(newLink, opened)
                    throw IllegalStateException(
                        "The device at ${newLink.displayName} is multi-node " +
                            "$openedDeviceId, not $expectedDeviceId. If the hardware " +
                            "changed, remove the old entry and add it again."
                    )
                }
                // The fields are stored only after the id check passes, so the slot actions never
                // see a rejected device.
                link = newLink
                session = opened
                // combine waits until all four flows have emitted once, then rebuilds the item
                // whenever any of them changes.
                sessionJob = viewModelScope.launch {
                    combine(
                        opened.slots,
                        opened.deviceStatus,
                        networkRepository.observeAll(),
                        nodeRepository.observeAll()
                    ) { slots, status, networks, nodes ->
                        item(opened, slots, status, networks, nodes)
                    }.collect { _state.value = State.Connected(it) }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the scope is not shown as a connection
                // failure.
                throw e
            } catch (e: Exception) {
                _state.value = State.Failed(e.message ?: "Could not connect to the multi-node")
            }
        }
    }

    // -- slots ----------------------------------------------------------------

    /**
     * Join the device to [networkId]: reuses a slot that already carries the
     * network, or validates and adds a new one.
     *
     * [identityId] is the identity the new slot answers as; it is ignored when its
     * protocol doesn't match the network's.
     */
    fun joinNetwork(networkId: String, identityId: String? = null, onDone: (String) -> Unit = {}) {
        // Failures, including the "Not connected" errors below, end up in error, and onDone is not
        // called.
        launchAction {
            val link = link ?: error("Not connected")
            val session = session ?: error("Not connected")
            val network = networkRepository.getById(networkId) ?: error("Network not found")
            // An existing slot that already carries the network is reused, and nothing is
            // validated or added.
            val slot = session.slots.value.firstOrNull { MultiNodeManager.slotMatches(it, network) }
                ?: run {
                    // An identity whose protocol maps to a different device protocol than the
                    // network's is dropped, so the name fallbacks below apply.
                    val identity = identityId
                        ?.let { identityRepository.getById(it) }
                        ?.takeIf {
                            MultiNodeManager.rmnProtocol(it.protocol) ==
                                MultiNodeManager.rmnProtocol(network.protocol)
                        }
                    // Uses the connected device's name as the fallback long name, or "" when the
                    // state is not Connected.
                    val longName = (state.value as? State.Connected)
                        ?.device
                        ?.name
                        .orEmpty()
                    // The names fall back in order. For a device named "Basecamp" with no
                    // identity, the long name is "Basecamp" and the short name is "Base". With no
                    // device name either, they are "Ramble" and "RMBL".
                    val config = MultiNodeManager.slotConfigFor(
                        network,
                        identity?.name ?: longName.ifEmpty { "Ramble" },
                        identity?.shortName ?: longName.take(4).ifEmpty { "RMBL" },
                        identity?.privateKey
                    )
                    val resolution = session.request(RmnToDevice.ValidateSlotConfig(config))
                    if (!resolution.ok) {
                        // The message joins the issue messages and the overall message and drops
                        // blank ones. For example, issues ["bad region"] with message "" give "bad
                        // region", and all blank falls back to the fixed sentence.
                        throw IllegalStateException(
                            (resolution.issues.map { it.message } + resolution.message)
                                .filter { it.isNotBlank() }
                                .joinToString("; ")
                                .ifEmpty { "The multi-node can't join ${network.name}" }
                        )
                    }
                    multiNodeManager.addSlot(link, config)
                }
            // onDone receives the id of the node bound to the slot, whether that node was reused
            // or newly added.
            onDone(bind(link, slot, network))
        }
    }

    /** Binds a node to the existing slot [slotUid] on the connected device. */
    fun bindSlot(slotUid: String, onDone: (String) -> Unit = {}) {
        launchAction {
            val link = link ?: error("Not connected")
            val session = session ?: error("Not connected")
            // Slot ids are compared in the same hex form that item gives to the screen.
            val slot = session.slots.value.firstOrNull { rmnIdHex(it.slotUid) == slotUid }
                ?: error("Slot not found")
            // A slot with no matching stored network still gets a node, which then has no network
            // id.
            val network = networkRepository.getAll().firstOrNull { MultiNodeManager.slotMatches(slot, it) }
            onDone(bind(link, slot, network))
        }
    }

    fun removeSlot(slotUid: String) {
        launchAction {
            val link = link ?: error("Not connected")
            // The nodes bound to this slot on this device go with it.
            val txUid = slotUid.toULong(16)
            val deviceId = session?.deviceInfo?.value?.let { rmnIdHex(it.deviceId) }
            // Nodes are removed before the slot, so stored nodes never point at a slot that
            // removeSlot has already taken away.
            nodeRepository.getAll().filter { node ->
                val params = node.connectionParams
                params is ConnectionParams.MultiNode &&
                    params.slotUid == slotUid &&
                    params.deviceId == deviceId
            }.forEach { nodeManager.removeNode(it.id) }
            multiNodeManager.removeSlot(link, txUid.toLong())
        }
    }

    // -- session --------------------------------------------------------------

    fun clearError() {
        _error.value = null
    }

    /** Releases the session when the screen leaves. */
    fun close() {
        stopDiscovery()
        connectGeneration++
        // NonCancellable so the release completes while the scope is being cleared.
        viewModelScope.launch(NonCancellable) { releaseSession() }
    }

    override fun onCleared() {
        // close runs first so its release is launched before the base class clears the scope.
        close()
        super.onCleared()
    }

    // -- internals ------------------------------------------------------------

    private fun launchAction(block: suspend () -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors are shown by message only, with a fixed fallback when the exception has
                // none.
                _error.value = e.message ?: "The multi-node refused"
            } finally {
                _busy.value = false
            }
        }
    }

    private suspend fun bind(link: MultiNodeLink, slot: RmnSlot, network: Network?): String {
        // bind needs the device info as well as the session, because node matching keys on the
        // device id.
        val session = session ?: error("Not connected")
        val device = session.deviceInfo.value ?: error("Not connected")
        val deviceId = rmnIdHex(device.deviceId)
        val slotUid = rmnIdHex(slot.slotUid)

        // Reuse the node already bound to this slot on this device.
        val existing = nodeRepository.getAll().firstOrNull { node ->
            val params = node.connectionParams
            params is ConnectionParams.MultiNode &&
                params.deviceId == deviceId &&
                params.slotUid == slotUid
        }
        // An existing binding is returned as is, which makes joinNetwork and bindSlot safe to
        // repeat for the same slot.
        if (existing != null) return existing.id

        val protocol = MultiNodeManager.nodeProtocol(slot.protocol)
            ?: error("Slot has no protocol")
        // The name falls back from the slot identity's long name, to the device name, to the
        // link's display name, and empty strings count as missing.
        val name = slot.config.identity?.longName?.ifEmpty { null } ?: device.name.ifEmpty { link.displayName }
        val node = nodeManager.addNode(
            protocol,
            ConnectionType.MULTINODE,
            ConnectionParams.MultiNode(deviceId, slotUid, link),
            name,
            network?.id
        ).getOrThrow()
        // The manager is told only after the node is stored, and it is not told when an existing
        // node was reused.
        multiNodeManager.bindingChanged(link, slot.slotUid)
        return node.id
    }

    private suspend fun releaseSession() {
        // The collector is cancelled first so the old session cannot emit another Connected state.
        sessionJob?.cancel()
        sessionJob = null
        val link = link
        val session = session
        // The fields are cleared before the suspending release call, so actions that run meanwhile
        // see no session.
        this.link = null
        this.session = null
        if (link == null || session == null) return
        // Release failures are swallowed so that connect and close always go on.
        runCatching { multiNodeManager.release(link, session) }
    }

    internal fun item(
        session: MultiNodeSession,
        slots: List<RmnSlot>,
        status: RmnDeviceStatus?,
        networks: List<Network>,
        nodes: List<Node>
    ): MultiNodeDeviceItem {
        // Device info is read when each item is built rather than combined as a flow, so it
        // reflects its value at that moment.
        val device = session.deviceInfo.value
        val deviceId = device?.let { rmnIdHex(it.deviceId) }.orEmpty()
        return MultiNodeDeviceItem(
            deviceId,
            device?.name?.ifEmpty { null } ?: link?.displayName.orEmpty(),
            device?.fwVersion.orEmpty(),
            session.capabilities.value?.maxSlots ?: slots.size,
            slots.map { slot ->
                val slotId = rmnIdHex(slot.slotUid)
                // The network this slot carries, and the node bound to it on this device.
                val network = networks.firstOrNull { MultiNodeManager.slotMatches(slot, it) }
                // An empty string here means the slot has no radio config yet.
                val radio = radioLabel(slot)
                val identityName = slot.config.identity?.longName.orEmpty()
                // The node is matched on both device id and slot id, so the same slot uid on
                // another device does not match.
                val node = nodes.firstOrNull { node ->
                    val p = node.connectionParams
                    p is ConnectionParams.MultiNode && p.deviceId == deviceId && p.slotUid == slotId
                }
                MultiNodeSlotItem(
                    slotId,
                    slot.index,
                    slot.protocol,
                    radio,
                    identityName,
                    slot.enabled,
                    node?.id,
                    network?.id,
                    network?.name?.ifEmpty { null }
                )
            },
            status?.batteryPct?.takeIf { it in 0..100 },
            status?.externalPower == true
        )
    }

    /** "906.875 MHz · 250 kHz · SF11", or "" when the slot has no radio yet. */
    private fun radioLabel(slot: RmnSlot): String {
        val radio = slot.config.radio ?: return ""
        // Rounds to the given number of decimals, then strips trailing zeros and a bare dot. For
        // example, 250000 Hz gives 250.0, which becomes "250", and 906875000 Hz gives "906.875".
        fun trim(value: Double, decimals: Int): String {
            val rounded = (round(value * pow10(decimals)) / pow10(decimals)).toString()
            // The dot check keeps a string with no dot from losing the significant zeros at its
            // end.
            return if ('.' in rounded) rounded.trimEnd('0').trimEnd('.') else rounded
        }
        val mhz = radio.frequencyHz / 1e6
        val khz = radio.bandwidthHz / 1000.0
        return "${trim(mhz, 3)} MHz · ${trim(khz, 1)} kHz · SF${radio.spreadingFactor}"
    }

    /**
     * Multiplies 1.0 by ten n times, so n = 0 gives 1.0 because the range 1..0 is empty.
     */
    private fun pow10(n: Int): Double {
        var r = 1.0
        for (i in 1..n) r *= 10
        return r
    }

    // -- offers ---------------------------------------------------------------

    /**
     * Which multi-nodes can put [networkId] on their own radio. Re-derived whenever
     * the networks change.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeOffers(networkId: String): Flow<List<MultiNodeOffer>> =
        networkRepository.observeAll()
            .map { networks -> networks.firstOrNull { it.id == networkId } }
            .flatMapLatest { network ->
                if (network == null) flowOf(emptyList()) else multiNodeManager.observeOffers(network)
            }

    /** The nodes on the same multi-node device as [nodeId], itself included. */
    fun observeSiblings(nodeId: String): Flow<List<Node>> =
        nodeRepository.observeAll().map { nodes ->
            val own = nodes.firstOrNull { it.id == nodeId }?.connectionParams as? ConnectionParams.MultiNode
                ?: return@map emptyList()
            // Siblings share the device id whatever their slot; a node that is not multi-node gets
            // an empty list.
            nodes.filter { other ->
                val params = other.connectionParams
                params is ConnectionParams.MultiNode &&
                    params.deviceId == own.deviceId
            }
        }

}
