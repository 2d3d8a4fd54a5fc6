/*
 * Polls every four minutes for connected Meshtastic slots that have phone-provided position
 * enabled, then reads the phone's current location and sends it through each node's Meshtastic
 * protocol handle. A send happens only for a node with no earlier send or one that has moved past
 * the threshold. A child coroutine turns background location updates on or off as that set of
 * slots becomes non-empty or empty. stop() cancels polling, forgets per-node records and halts
 * updates; start() must be called again to resume.
 */
package chat.ramble.connection

import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Publishes the phone's GPS location at a fixed cadence to every slot
 * whose node is a Meshtastic radio with "Phone Provides Position" enabled.
 */
class PhonePositionPublisher(
    private val nodeManager: NodeManager,
    private val locationProvider: LocationProvider,
    private val scope: CoroutineScope,
) {
    private companion object {
        /** Minimum change in latitude or longitude, in 1e-7 degrees, before a node is updated again. */
        const val MOVE_THRESHOLD_E7 = 1_000L
    }

    /**
     * Non-null while polling runs; start() returns early when it is set, so repeated calls never
     * launch a second loop.
     */
    private var pollJob: Job? = null
    /** Tracks the last lat/lon sent in the most recent update, per node ID. */
    private val lastSentByNode: MutableMap<String, Pair<Int, Int>> = mutableMapOf()

    fun start() {
        if (pollJob != null) return
        pollJob = scope.launch {
            // Start/stop background location updates based on whether any slots
            // have "Phone Provides Position" enabled and are Connected.
            launch {
                // Because of distinctUntilChanged, start or stop is called only when the needed
                // flag flips, not on every slot emission.
                nodeManager.slots
                    .map { slots -> slots.anyPhonePoweredAndConnected() }
                    .distinctUntilChanged()
                    .collect { needed ->
                        if (needed) locationProvider.startBackgroundUpdates()
                        else locationProvider.stopBackgroundUpdates()
                    }
            }

            while (true) {
                // Reads a snapshot of the slots each round, so changes between rounds take effect
                // only at the next wake-up.
                val activePhonePoweredNodes = nodeManager.slots.value.filter {
                    it.node?.protocol == NodeProtocol.MESHTASTIC &&
                        it.node!!.phoneProvidesPosition &&
                        it.state is ConnectionState.Connected
                }
                if (activePhonePoweredNodes.isNotEmpty()) {
                    val loc = locationProvider.currentLocation()
                    // When no location is available, nothing is sent and the per-node records stay
                    // unchanged.
                    if (loc != null) {
                        activePhonePoweredNodes.forEach { slot ->
                            val nodeId = slot.node?.id ?: return@forEach
                            val protocol = nodeManager.getProtocol(nodeId) ?: return@forEach
                            val mt = protocol.meshtastic ?: return@forEach

                            val prev = lastSentByNode[nodeId]
                            val shouldSend = prev == null ||
                                movedEnough(prev, loc.latitudeE7, loc.longitudeE7)
                            if (shouldSend) {
                                // A failed send is swallowed and not recorded, so that node is
                                // tried again next round even if it has not moved.
                                runCatching {
                                    mt.sendPositionUpdate(loc.latitudeE7, loc.longitudeE7)
                                }.onSuccess {
                                    lastSentByNode[nodeId] = loc.latitudeE7 to loc.longitudeE7
                                }
                            }
                        }
                        // Drops records for nodes that are no longer active, so a node that
                        // reconnects gets a position sent at once.
                        lastSentByNode.keys.retainAll(
                            activePhonePoweredNodes.mapNotNull { it.node?.id }.toSet()
                        )
                    }
                }
                delay(4 * 60_000L) // 4 min
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
        lastSentByNode.clear()
        locationProvider.stopBackgroundUpdates()
    }

    private fun movedEnough(
        last: Pair<Int, Int>,
        latE7: Int,
        lonE7: Int,
    ): Boolean {
        // Converts to Long before subtracting, so coordinates of opposite sign cannot overflow.
        // Example: previous (100_000_000, 0) and new (100_000_500, 1_200) give dLat 500 and dLon
        // 1_200; only dLon exceeds 1_000, so an update is sent.
        val dLat = abs(latE7.toLong() - last.first)
        val dLon = abs(lonE7.toLong() - last.second)
        return dLat > MOVE_THRESHOLD_E7 || dLon > MOVE_THRESHOLD_E7
    }

    /** Checks if there's at least one connected Meshtastic slot with "Phone Provides Position" enabled. */
    private fun List<ConnectionSlot>.anyPhonePoweredAndConnected(): Boolean =
        any {
            it.node?.protocol == NodeProtocol.MESHTASTIC &&
                it.node!!.phoneProvidesPosition &&
                it.state is ConnectionState.Connected
        }
}
