/*
 * Handles per-node connection chores: it builds a transport for each node's connection type, finds
 * the private key for MULTINODE slots, assembles APRS transmit-station settings and keeps a
 * smoothed SNR reading per slot. All slot state lives in the shared _slots flow. Lookups read its
 * current value, and changes go through updateSlot's atomic update. SNR samples and stale-marking
 * jobs sit in maps guarded by mapsLock. appendSnr first publishes the new median, then schedules a
 * job that flags the reading stale if no newer sample arrives within the window.
 */
package chat.ramble.connection

import chat.ramble.connection.ble.BleTransport
import chat.ramble.connection.demo.DemoTransport
import chat.ramble.connection.multinode.MultiNodeManager
import chat.ramble.connection.serial.SerialTransport
import chat.ramble.connection.tcp.TcpTransport
import chat.ramble.domain.model.AprsBeaconMode
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.notification.AppForegroundTracker
import chat.ramble.protocol.Transport
import chat.ramble.protocol.aprs.AprsBeaconPlan
import chat.ramble.protocol.aprs.AprsTxStation
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.protocol.meshtastic.MeshtasticProtocol
import chat.ramble.util.Lock
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NodeManager(
    private val identityRepository: IdentityRepository,
    internal val aprsIdentities: AprsIdentities,
    internal val appStateRepository: AppStateRepository,
    private val identityReconciler: IdentityReconciler,
    private val scope: CoroutineScope,
    internal val appForegroundTracker: AppForegroundTracker,
    private val multiNodeManager: MultiNodeManager?,
    internal val _slots: MutableStateFlow<List<ConnectionSlot>>,
    internal val mapsLock: Lock,
    /** Jobs that mark a node's SNR as stale, keyed by node id. */
    private val snrStaleJobs: MutableMap<String, Job>,

    /** SNR samples per node (timestamp, value), for median calculation. */
    private val snrSamples: MutableMap<String, ArrayDeque<Pair<Long, Float>>>,
) {

    /**
     * Private key for a MULTINODE slot: a stored identity's key when one matches the
     * public key, otherwise the key read from the node's security section, unless the
     * reconciler has declined that public key.
     */
    internal suspend fun multiNodeSlotPrivateKey(
        node: Node,
        proto: MeshtasticProtocol,
        publicKey: ByteArray?,
    ): ByteArray? {
        // Only MULTINODE nodes with a known public key can get a key; every other node gets null.
        if (node.connectionType != ConnectionType.MULTINODE || publicKey == null) return null
        val identity = identityRepository.getByPublicKey(publicKey, NodeProtocol.MESHTASTIC)
        if (identity != null) return identity.privateKey
        // The declined check comes before the device fetch, so a declined key never causes a read
        // of the security section.
        if (identityReconciler.isDeclined(publicKey)) return null
        val section = proto.fetchSecuritySection() ?: return null
        // An empty key array from the device counts as no key.
        return DeviceConfigSerializer.readSecurityPrivateKey(section)?.takeIf { it.isNotEmpty() }
    }

    /**
     * A node with no slot or no networkId counts as active. Otherwise the candidates are the
     * connected slots on the same network. The stored active id wins if it is among them, else the
     * lowest slotIndex does. For example, with slots 0 and 2 connected and no stored id, only slot
     * 0's node is active. If no slot is connected, every caller gets true.
     */
    internal suspend fun isActiveAprsNode(nodeId: String): Boolean {
        val slots = _slots.value
        val slot = slots.find { it.node?.id == nodeId } ?: return true
        val networkId = slot.node?.networkId ?: return true

        val aprsSlots = slots.filter { it.isConnected && it.node?.networkId == networkId }
            .mapNotNull { it.node }
        val activeId = appStateRepository.get(AppStateKeys.activeNode(networkId))
        val activeNode = aprsSlots.find { it.id == activeId } ?: aprsSlots.minByOrNull { it.slotIndex }
        return activeNode == null || activeNode.id == nodeId
    }

    internal fun aprsTxStationFor(nodeId: String): AprsTxStation? {
        // Returns null as soon as any link is missing: the slot, its node, the networkId or a
        // current identity.
        val slot = slotForNode(nodeId) ?: return null
        val node = slot.node ?: return null
        val networkId = node.networkId ?: return null
        val identity = aprsIdentities.current(networkId) ?: return null
        // Fixed coordinates are stored as integers scaled by 1e7, so 515000000 becomes 51.5
        // degrees. The beacon interval is converted from seconds to milliseconds, so 600 becomes
        // 600000.
        return AprsTxStation(
            identity.identity.id,
            identity.address,
            tocall = identity.station.tocall,
            noGate = identity.station.noGate,
            symbol = identity.station.symbol,
            statusText = identity.station.statusText,
            beaconPlan = AprsBeaconPlan(
                source = when (identity.station.beaconMode) {
                    AprsBeaconMode.OFF -> AprsBeaconPlan.Source.OFF
                    AprsBeaconMode.PHONE -> AprsBeaconPlan.Source.PHONE
                    AprsBeaconMode.FIXED -> AprsBeaconPlan.Source.FIXED
                },
                fixedLat = identity.station.fixedLatE7?.let { it / 1e7 },
                fixedLon = identity.station.fixedLonE7?.let { it / 1e7 },
                ambiguity = identity.station.ambiguity,
                intervalMs = identity.station.beaconIntervalS?.let { it * 1000L },
            ),
        )
    }

    // --- Slot helpers ---

    internal fun createTransport(node: Node): Transport =
        when (node.connectionType) {
            // A host of "demo" in any letter case yields DemoTransport with no network use. APRS
            // nodes get RAW framing and all other protocols get Meshtastic framing.
            ConnectionType.TCP -> {
                // The casts assume connectionParams matches connectionType; a mismatch throws
                // ClassCastException.
                val params = node.connectionParams as ConnectionParams.Tcp
                if (params.host.equals("demo", ignoreCase = true)) {
                    DemoTransport()
                } else {
                    TcpTransport(params.host, params.port, framing =
                        if (node.protocol == NodeProtocol.APRS) TcpTransport.Framing.RAW
                        else TcpTransport.Framing.MESHTASTIC)
                }
            }
            // Foreground state is passed as a lambda, so it is read on each use rather than fixed
            // when the transport is created.
            ConnectionType.BLE -> BleTransport(
                params = node.connectionParams as ConnectionParams.Ble,
                protocol = node.protocol,
                isAppInForeground = { appForegroundTracker.isInForeground },
            )
            ConnectionType.SERIAL -> SerialTransport(node.connectionParams as ConnectionParams.Serial)
            // Throws IllegalStateException when no MultiNodeManager was supplied.
            ConnectionType.MULTINODE ->
                multiNodeManager?.createSlotTransport(node)
                    ?: error("Multi-node support is not available")
        }

    internal fun slotForNode(nodeId: String): ConnectionSlot? =
        _slots.value.find { it.node?.id == nodeId }

    /**
     * Appends an SNR sample and updates the displayed median over a 10-second window.
     */
    private fun appendSnr(nodeId: String, snr: Float?) {
        if (snr == null) return
        // Samples are dropped for nodes that currently have no slot, so no state builds up for
        // them.
        if (slotForNode(nodeId) == null) return
        val now = currentTimeMs()
        val windowMs = 10_000L
        val median: Float
        mapsLock.lock()
        try {
            val list = snrSamples.getOrPut(nodeId) { ArrayDeque() }
            list.addLast(now to snr)
            // Samples older than 10 seconds are removed from the front. The sample just added is
            // never removed because its age is zero.
            while (list.isNotEmpty() && now - list.first().first > windowMs) {
                list.removeFirst()
            }
            val sorted = list.map { it.second }.sorted()
            // For example, samples -3, 1, 5, 8 give (1 + 5) / 2 = 3, and samples 2, 4, 9 give 4.
            median = if (sorted.isEmpty()) snr
            else if (sorted.size % 2 == 1) sorted[sorted.size / 2]
            else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2f
        } finally {
            mapsLock.unlock()
        }
        // The slot is updated outside the lock, which is held only while the maps are touched.
        updateSlot(nodeId) { it.copy(snrDb = median, snrTimeMs = now, snrStale = false) }
        val previousJob: Job?
        mapsLock.lock()
        try {
            // Cancelling the previous job restarts the 10-second timer on each sample, so only a
            // gap with no samples marks the reading stale.
            previousJob = snrStaleJobs.remove(nodeId)
        } finally {
            mapsLock.unlock()
        }
        previousJob?.cancel()
        val staleJob = scope.launch {
            delay(windowMs)
            updateSlot(nodeId) { it.copy(snrStale = true) }
        }
        mapsLock.lock()
        try {
            snrStaleJobs[nodeId] = staleJob
        } finally {
            mapsLock.unlock()
        }
    }

    /**
     * MutableStateFlow.update may run the lambda more than once under contention, so transform
     * should have no side effects. A missing node or an unchanged slot keeps the same list and
     * emits nothing new. A change copies the list rather than mutating the one already emitted.
     */
    internal fun updateSlot(nodeId: String, transform: (ConnectionSlot) -> ConnectionSlot) {
        _slots.update { slots ->
            val idx = slots.indexOfFirst { it.node?.id == nodeId }
            if (idx < 0) return@update slots
            val updated = transform(slots[idx])
            if (updated == slots[idx]) return@update slots
            slots.toMutableList().also { it[idx] = updated }
        }
    }

}
