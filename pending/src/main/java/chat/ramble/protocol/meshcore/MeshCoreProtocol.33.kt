/*
 * Sends radio settings to a MeshCore device as control frames built by the framer, and logs each
 * outgoing command. It also keeps maps of pending traces and pending deliveries, which the sweep
 * methods prune by age and by size. Both apply methods hold stateMutex while they work, so the
 * parameter frame and tx power frame from one call never interleave with frames from another call.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.Network
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    private val nodeId: String,
    private val debugLog: DebugLogManager,
) {

    private companion object

    private val stateMutex = Mutex()
    private val framer = MeshCoreFramer()

    private var myDeviceName: String = "Ramble"

    /** trace reqHash → pending trace; swept by [sweepPendingTraces]. */
    private val pendingTraces = mutableMapOf<Int, PendingTrace>()

    /** Insertion-ordered so the oldest entries are evicted first. */
    private val pendingDeliveries = linkedMapOf<Int, Pair<String, Long>>()

    /**
     * Each requireNotNull throws IllegalArgumentException before the lock is taken, so a network
     * with a missing field sends no frames at all. A null txPower sends only the parameter frame.
     */
    suspend fun applyRadio(network: Network, currentCodingRate: Int, txPower: Int?) {
        val freq = requireNotNull(network.frequency) { "MeshCore network requires a frequency" }
        val bw = requireNotNull(network.bandwidth) { "MeshCore network requires a bandwidth" }
        val sf = requireNotNull(network.spreadFactor) { "MeshCore network requires a spread factor" }
        stateMutex.withLock {
            sendControlFrame(framer.buildSetRadioParams(freq, bw, sf, currentCodingRate), PendingSend.Kind.CONTROL)
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.OUT,
                "SetRadioParams freq=${freq}Hz bw=${bw}Hz sf=$sf cr=$currentCodingRate",
            )
            if (txPower != null) {
                sendControlFrame(framer.buildSetRadioTxPower(txPower), PendingSend.Kind.CONTROL)
                debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.OUT, "SetRadioTxPower ${txPower}dBm")
            }
        }
    }

    /**
     * Works like applyRadio but takes explicit values and always sends the tx power frame after
     * the parameter frame.
     */
    suspend fun applyRadioOverrides(
        currentBwHz: Int,
        currentSf: Int,
        currentFreqHz: Long,
        codingRate: Int,
        txPower: Int,
    ) {
        stateMutex.withLock {
            sendControlFrame(
                framer.buildSetRadioParams(currentFreqHz, currentBwHz, currentSf, codingRate),
                PendingSend.Kind.CONTROL,
            )
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.OUT,
                "SetRadioParams freq=${currentFreqHz}Hz bw=${currentBwHz}Hz sf=$currentSf cr=$codingRate",
            )
            sendControlFrame(framer.buildSetRadioTxPower(txPower), PendingSend.Kind.CONTROL)
            debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.OUT, "SetRadioTxPower ${txPower}dBm")
        }
    }

    /**
     * Only advType values 1 and 2 have names; every other value, including 0 and negatives, maps
     * to UNKNOWN.
     */
    private fun meshCoreRoleName(advType: Int): String = when (advType) {
        1 -> "COMPANION"
        2 -> "REPEATER"
        else -> "UNKNOWN"
    }

    /** Drops traces older than 90 seconds. */
    private fun sweepPendingTraces(now: Long) {
        // Uses a strict comparison: a trace sent at 10_000 is kept when now is 100_000 and removed
        // when now is 100_001.
        pendingTraces.entries.removeAll { (_, trace) -> now - trace.sentAtMs > 90_000L }
    }

    /** Drops deliveries older than 5 minutes, then caps the map at 200 entries, oldest first. */
    private fun sweepPendingDeliveries() {
        val now = currentTimeMs()
        // Age pruning runs first, so the size cap below counts only entries that are still fresh.
        pendingDeliveries.entries.removeAll { (_, value) -> now - value.second > 300_000L }
        // Removes the first key of the linked map, which is the earliest inserted, until 200
        // entries remain; for example, 205 fresh entries lose their 5 oldest.
        while (pendingDeliveries.size > 200) {
            val oldest = pendingDeliveries.keys.firstOrNull() ?: break
            pendingDeliveries.remove(oldest) ?: break
        }
    }

    /** Treats the Int as an unsigned seconds value and converts it to milliseconds. */
    private fun Int.unsignedToLongMs(): Long = (this.toLong() and 0xFFFFFFFFL) * 1000L

    private data class AppliedScope(val region: String?)

    private data class ChannelMessageKey(val channelIndex: Int, val messageHash: String)

    private data class ConsumedIncomingPath(
        val pathNodeIds: List<String>,
        val rssi: Int?,
        val snr: Float?,
        val scope: String,
        val receptionKey: PacketHashKey?,
    )
}
