/*
 * Runs a timed network test on one connected node and exposes its progress as a single state flow.
 * start picks a Meshtastic or MeshCore path from the node's protocol; both send a lure, collect
 * received packets as repeats for a fixed window, and then publish a Finished state. On
 * Meshtastic, a ping pass follows: recent relay contacts not already heard are pinged one after
 * another, and their replies are folded into Running updates until a final timeout. Only one test
 * job exists at a time, and starting or clearing cancels the previous one.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.flow.onSubscription
import kotlin.jvm.internal.Ref
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.relay.contactForHex
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.RelaySignalRepository
import chat.ramble.protocol.meshtastic.MeshtasticProtocol
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives the network test on the node [nodeId]: collects the repeats heard during the
 * test window and, on Meshtastic, pings recently heard relays afterwards.
 */
class NetworkTestViewModel(
    internal val nodeId: String,
    private val nodeManager: NodeManager,
    internal val contactRepository: ContactRepository,
    private val relaySignalRepository: RelaySignalRepository,
) : BaseViewModel() {

    /**
     * The node in whichever slot currently holds nodeId, or null when no slot has it. It is shared
     * eagerly so that start can usually read it straight away.
     */
    private val node: StateFlow<Node?> = nodeManager.slots
        .map { slots -> slots.firstOrNull { it.node?.id == nodeId }?.node }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val protocol: StateFlow<NodeProtocol?> = node
        .map { it?.protocol }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val contacts: StateFlow<List<Contact>> = contactRepository.observeAll().stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList(),
    )

    /**
     * flatMapLatest drops the previous network's presence stream whenever the node's network id
     * changes; without a network id, it emits an empty map.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val relayPresence: StateFlow<Map<String, ContactNetworkPresence>> =
        node
            .map { networkIdOf(it) }
            .distinctUntilChanged()
            .flatMapLatest { networkId ->
                if (networkId == null) flowOf(emptyMap())
                else contactRepository.observePresenceByContactIdForNetwork(networkId)
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * A test moves from Idle to Running to Finished; clear or a new start replaces whatever state
     * is current.
     */
    sealed class NetworkTestState {
        object Idle : NetworkTestState()

        data class Running(
            val elapsedSeconds: Int,
            val repeats: List<NetworkTestRepeat>,
            /**
             * Relay pings with their live status while a ping pass runs ([pinging] = true).
             * Empty whenever no ping pass has started.
             */
            val pings: List<RelayPing> = emptyList(),
            val pinging: Boolean = false,
        ) : NetworkTestState()

        data class Finished(
            val repeats: List<NetworkTestRepeat>,
            val timedOut: Boolean,
            /**
             * Pings run after the repeat collection (Meshtastic only).
             * Empty on MeshCore and whenever no eligible relay exists.
             */
            val pings: List<RelayPing> = emptyList(),
        ) : NetworkTestState()
    }

    /**
     * Both test paths fill this with hops set to null and remoteSnr left at its default.
     */
    data class NetworkTestRepeat(
        val relayNodeHex: String?,
        val snr: Float?,
        val rssi: Int?,
        val hops: Int?,
        val heardAtMs: Long,
        val remoteSnr: Float? = null,
    )

    /** Status of a ping sent to a recommended relay. */
    enum class RelayPingStatus { PENDING, REPLIED, REPLIED_VIA_RELAY, RELAYED, NO_REPLY }

    /**
     * One relay-recommendation row: the contact, its live/final ping [status], the round trip
     * and the signal of the reply.
     */
    data class RelayPing(
        val contact: Contact,
        val status: RelayPingStatus,
        val roundTripMs: Long? = null,
        val snr: Float? = null,
        val rssi: Int? = null,
    )

    internal val _state = MutableStateFlow<NetworkTestState>(NetworkTestState.Idle)
    val state: StateFlow<NetworkTestState> = _state.asStateFlow()

    /**
     * The one active test coroutine; both start paths cancel it before launching a replacement.
     */
    private var job: Job? = null

    /**
     * Starts a test against [nodeId], cancelling any running one. No-op unless the node
     * is known and Connected; protocols other than Meshtastic and MeshCore are ignored.
     */
    fun start() {
        // Fall back to the slots while the cached `node` is still null.
        val target = node.value
            ?: nodeManager.slots.value.firstOrNull { it.node?.id == nodeId }?.node
            ?: return
        // Connection state is read from the live slots, not from the cached node, so a node that
        // is known but disconnected never starts a test.
        if (nodeManager.slots.value.firstOrNull { it.node?.id == nodeId }?.state !is ConnectionState.Connected) return
        when (target.protocol) {
            NodeProtocol.MESHTASTIC -> startMeshtastic(target)
            NodeProtocol.MESHCORE -> startMeshCore()
            else -> Unit
        }
    }

    /** Resets back to [NetworkTestState.Idle]; safe to call at any time. */
    fun clear() {
        // Cancelling the job makes its coroutineScope throw, so the cancelled test does not reach
        // its Finished assignment and cannot overwrite the Idle set below.
        job?.cancel()
        job = null
        _state.value = NetworkTestState.Idle
    }

    /**
     * Prefers the id of the attached network object and falls back to the node's own networkId
     * field.
     */
    internal fun networkIdOf(node: Node?): String? = node?.network?.id ?: node?.networkId

    /** Bumps the running state's elapsed seconds once a second. */
    internal fun CoroutineScope.launchTicker(): Job = launch {
        // The count lives in the ticker rather than in the state, so updates replaced by publish
        // or by a repeat update do not reset it.
        var elapsed = 0
        while (isActive) {
            delay(1_000L)
            elapsed++
            (_state.value as? NetworkTestState.Running)?.let {
                _state.value = it.copy(elapsedSeconds = elapsed)
            }
        }
    }

    private fun startMeshtastic(node: Node) {
        // Returns without touching state when the node's protocol has no Meshtastic handle.
        val protocol = nodeManager.getProtocol(nodeId)?.meshtastic ?: return
        job?.cancel()
        // Running is set before the launch so observers see the test start at once, with 0 seconds
        // elapsed and no repeats.
        _state.value = NetworkTestState.Running(elapsedSeconds = 0, repeats = emptyList())
        job = viewModelScope.launch {
            val repeats = mutableListOf<NetworkTestRepeat>()
            val probeId = Ref.LongRef()
            val pings = Ref.ObjectRef<List<RelayPing>>().apply { element = emptyList() }
            // The probe collects repeats for up to 10 s, is then cleared on the node, and the
            // eligible relays are pinged while the repeats stay listed.
            coroutineScope { runMeshtasticPings(this@NetworkTestViewModel, probeId, pings, protocol, node, repeats) }
            // timedOut is true exactly when nothing was heard during the window, whatever the ping
            // results.
            _state.value = NetworkTestState.Finished(repeats.toList(), timedOut = repeats.isEmpty(), pings = pings.element)
        }
    }

    /** Runs the Meshtastic probe, collecting its repeats until it ends or errors. */
    internal suspend fun runMeshtasticProbe(
        proto: MeshtasticProtocol,
        probeId: Ref.LongRef,
        repeats: MutableList<NetworkTestRepeat>,
    ) = coroutineScope { MeshtasticProbeCollector(proto, probeId, repeats, this@NetworkTestViewModel)(this) }

    /** Shows the ping rows next to [repeats] in a Running state that keeps the elapsed seconds. */
    internal fun pingRecentRelaysPublish(repeats: List<NetworkTestRepeat>, pings: Map<String, RelayPing>) {
        val running = _state.value as? NetworkTestState.Running
        _state.value = NetworkTestState.Running(running?.elapsedSeconds ?: 0, repeats, pings.values.toList(), pinging = true)
    }

    internal suspend fun pingRecentRelays(
        protocol: MeshtasticProtocol,
        node: Node,
        repeats: List<NetworkTestRepeat>,
    ): List<RelayPing> {
        val candidates = recentRelayContacts(node, repeats)
        if (candidates.isEmpty()) return emptyList()
        // A LinkedHashMap keeps the rows in candidate order while their statuses are replaced in
        // place.
        val outcome = LinkedHashMap<String, RelayPing>()
        for (candidate in candidates) outcome[candidate.id] = RelayPing(candidate, RelayPingStatus.PENDING)
        // Builds a fresh Running with pinging set to true and carries over only the elapsed
        // seconds, falling back to 0 when the state is no longer Running.
        fun publish() {
            val running = _state.value as? NetworkTestState.Running
            _state.value = NetworkTestState.Running(running?.elapsedSeconds ?: 0, repeats, outcome.values.toList(), pinging = true)
        }
        publish()

        // Packet id of each ping sent, mapped to the contact it went to.
        val sent = mutableMapOf<Long, String>()
        coroutineScope {
            // The pings go out 1.5 s apart once the ack stream is subscribed, and acks are taken
            // for up to 30 s or until no row is pending.
            withTimeoutOrNull(PING_TIMEOUT_MS) {
                PingAckFilterFlow(
                    protocol.events.onSubscription {
                        PingRecentRelaysLauncher(this@coroutineScope, candidates, sent, protocol, outcome, this@NetworkTestViewModel, repeats)(this)
                    },
                )
                    .transformWhile { ack -> PingAckPendingCheck(outcome)(this, ack) }
                    .collect(PingAckCollector(sent, outcome, this@NetworkTestViewModel, repeats))
            }
        }

        // This method only produces REPLIED or NO_REPLY; any row still PENDING when the wait ends
        // becomes NO_REPLY.
        return outcome.values.map {
            if (it.status == RelayPingStatus.PENDING) it.copy(status = RelayPingStatus.NO_REPLY) else it
        }
    }

    private fun startMeshCore() {
        // Returns without touching state when the node's protocol has no MeshCore handle.
        val protocol = nodeManager.getProtocol(nodeId)?.meshcore ?: return
        job?.cancel()
        _state.value = NetworkTestState.Running(elapsedSeconds = 0, repeats = emptyList())
        job = viewModelScope.launch {
            val relays = LinkedHashMap<String, NetworkTestRepeat>()
            // Keyed by relay hex, so a relay heard twice keeps only its strongest reply while
            // keeping its first-heard position; replies without a relay hex are skipped.
            coroutineScope { runMeshCoreTest(this, protocol, Ref.LongRef(), relays) }
            // MeshCore finishes straight after the window, with no ping pass, so pings stays
            // empty.
            _state.value = NetworkTestState.Finished(relays.values.toList(), timedOut = relays.isEmpty())
        }
    }

    /**
     * Up to [PING_MAX_RELAYS] relay contacts heard on this node's network within the last 24h
     * whose latest RSSI is above [PING_MIN_RSSI_DBM], excluding the node itself and any relay
     * already matched to one of [repeats].
     */
    private suspend fun recentRelayContacts(
        node: Node,
        repeats: List<NetworkTestRepeat>,
    ): List<Contact> {
        // Without a network id there are no candidates, and the ping pass is skipped entirely.
        val networkId = networkIdOf(node) ?: return emptyList()

        // Goes back 24 h and floors to a whole hour; for example, 91_800_000 / 3_600_000 = 25 in
        // integer division, which gives 90_000_000.
        val sinceMs = (currentTimeMs() - 86_400_000L) / 3_600_000L * 3_600_000L
        // Each first() takes a single snapshot of its stream rather than following later updates.
        val latest = relaySignalRepository.observeLatestForNetwork(networkId, sinceMs, 8192).first()
        val contacts = contactRepository.observeAll().first()
        val presence = contactRepository.observePresenceByContactIdForNetwork(networkId).first()
        // Normalises the node's own id for comparison; for example, "!A1B2" becomes "a1b2".
        val selfHex = node.hexId.removePrefix("!").lowercase()
        // These are contact ids of relays that already repeated the lure during the test, so they
        // are left out of the ping list.
        val alreadyRelayedByCommandContactIds = repeats
            .mapNotNull { repeat ->
                repeat.relayNodeHex?.let { hexId ->
                    contactForHex(
                        hex = hexId,
                        nodeProtocol = node.protocol,
                        contacts = contacts,
                        restrictToContactIds = presence.keys,
                        relayPresence = presence,
                        observedRssi = repeat.rssi,
                    )?.id
                }
            }
            .toSet()
        // A null latestRssi counts as Int.MIN_VALUE and is dropped, and since the comparison is
        // strict, -100 is dropped while -99 passes. Only ids that parse as hexadecimal after
        // removing the "!" are kept.
        return buildRecentRelays(node.protocol, latest, contacts, presence)
            .filter { (it.latestRssi ?: Int.MIN_VALUE) > PING_MIN_RSSI_DBM }
            .mapNotNull { it.contact }
            .filter { contact ->
                val relayId = contact.hexUserId.removePrefix("!").lowercase()
                relayId != selfHex && relayId.toLongOrNull(radix = 16) != null &&
                    contact.id !in alreadyRelayedByCommandContactIds
            }
            .take(PING_MAX_RELAYS)
    }

    /**
     * The repeat window is 10 s. Pings go to at most 3 relays, 1.5 s apart, followed by a 30 s
     * wait for replies.
     */
    internal companion object {
        const val NETWORK_TEST_TIMEOUT_MS: Long = 10_000L

        /** Clears the probe [id] on the node. */
        suspend fun closeMeshtasticProbe(proto: MeshtasticProtocol, id: Long) =
            coroutineScope { ProbeClearer(proto, Ref.LongRef().apply { element = id })(this) }

        // Relay pings.
        const val PING_MIN_RSSI_DBM = -100
        const val PING_MAX_RELAYS = 3
        const val PING_TIMEOUT_MS = 30_000L
        const val PING_SPACING_MS = 1_500L
    }
}
