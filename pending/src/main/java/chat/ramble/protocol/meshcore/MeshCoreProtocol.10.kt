/*
 * Turns a connected MeshCore device's periodic status replies into ProtocolEvents on a shared
 * flow. Two coroutine loops in protocolScope send battery/storage, device-time and radio-stats
 * requests through the framer, and only while the app is in the foreground. The parser's replies
 * come back through handleBattAndStorage and handleRadioStats. Radio stats keep a baseline between
 * calls, so utilization is reported only from the second reply on.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    private val nodeId: String,
    private val debugLog: DebugLogManager,
    private val isForeground: () -> Boolean,
) {
    private var myDeviceName: String = ""
    private val _events: MutableSharedFlow<ProtocolEvent> = MutableSharedFlow()
    private val framer = MeshCoreFramer()

    private enum class Phase { DEVICE_QUERY, APP_START, SET_TIME, LOAD_CONTACTS, LOAD_CHANNELS, READY }
    /**
     * Starts at DEVICE_QUERY; only READY lets sendLivenessPing send anything.
     */
    private var phase: Phase = Phase.DEVICE_QUERY
    private val stateMutex = Mutex()
    /**
     * While null, the launch calls below never run, so the poll jobs stay null and nothing is
     * polled.
     */
    private var protocolScope: CoroutineScope? = null
    private var batteryPollJob: Job? = null
    private var radioStatsPollJob: Job? = null

    /**
     * Sends a battery/storage query to check that the device still answers.
     * Returns false without sending while the handshake is not complete.
     */
    suspend fun sendLivenessPing(): Boolean {
        if (phase != Phase.READY) {
            return false
        }
        framer.send(framer.buildGetBattAndStorage())
        return true
    }

    private suspend fun handleBattAndStorage(event: MeshCorePacketParser.Event.BattAndStorage) {
        val volts = event.batteryMv / 1000.0f
        // Maps 3.0–4.2 V linearly onto 0–100, e.g. 3600 mV gives 0.6/1.2 = 50, 4500 mV clamps to
        // 100 and 2900 mV to 0; exactly 0 mV yields 101, outside that range.
        val percent = if (event.batteryMv == 0) 101 else ((volts - 3.0f) / 1.2f * 100f).toInt().coerceIn(0, 100)
        _events.emit(ProtocolEvent.BatteryReceived(percent, volts))
    }

    private fun startBatteryPolling() {
        // Cancelling first keeps a restart from leaving two loops polling at once.
        batteryPollJob?.cancel()
        batteryPollJob = protocolScope?.launch {
            while (isActive) {
                // In the background the loop skips sending but keeps waiting, so polling resumes
                // by itself later.
                if (isForeground()) {
                    try {
                        framer.send(framer.buildGetBattAndStorage())
                        framer.send(framer.buildGetDeviceTime())
                    } catch (e: CancellationException) {
                        // Rethrown so that cancel() ends the loop instead of being logged as a
                        // poll failure.
                        throw e
                    } catch (e: Exception) {
                        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT, "Battery poll failed, stopping: ${e.message}")
                        // Any other send error ends this loop for good, until startBatteryPolling
                        // is called again.
                        return@launch
                    }
                }
                // The wait comes after the send, so the first poll goes out as soon as the loop
                // starts.
                delay(5 * 60_000)
            }
        }
    }

    /**
     * Set the device clock to current phone time
     * and re-query it.
     */
    suspend fun syncDeviceTime() {
        stateMutex.withLock {
            // Whole seconds since the epoch, truncated to Int.
            val nowSecs = (currentTimeMs() / 1000).toInt()
            sendControlFrame(framer.buildSetDeviceTime(nowSecs), PendingSend.Kind.CONTROL)
            // Sent under the same lock right after the set, so the returned time reflects the new
            // clock.
            framer.send(framer.buildGetDeviceTime())
        }
    }

    /** Estimated channel-air-time utilization, computed as a
     * delta between two successive [MeshCorePacketParser.Event.RadioStats] samples:
     *
     * ```
     * util% = (Δ(tx_air_secs + rx_air_secs) × 1000 / Δ(elapsed_msec)) × 100
     * ```
     *
     * Until a second sample has arrived, utilization
     * is unknown and not reported.
     */
    private var airSecsBaseline: Long? = null
    private var airBaselineAtMs: Long = 0L

    private fun startRadioStatsPolling() {
        radioStatsPollJob?.cancel()
        // Cleared so that the first reply after a restart only sets a fresh baseline.
        airSecsBaseline = null
        radioStatsPollJob = protocolScope?.launch {
            while (isActive) {
                if (isForeground()) {
                    try {
                        framer.send(framer.buildGetRadioStats())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT, "Radio stats poll failed, stopping: ${e.message}")
                        return@launch
                    }
                }
                delay(2 * 60_000)
            }
        }
    }

    private suspend fun handleRadioStats(event: MeshCorePacketParser.Event.RadioStats) {
        val airSecs = event.txAirSecs + event.rxAirSecs
        val nowMs = currentTimeMs()

        val base = airSecsBaseline
        // A falling counter or a clock that has not advanced gives null. Otherwise, e.g. 6
        // air-seconds over 120000 ms gives 6 × 1000 / 120000 × 100 = 5%.
        val util = if (base != null && airSecs >= base && nowMs > airBaselineAtMs) {
            ((airSecs - base).toFloat() * 1000f / (nowMs - airBaselineAtMs).toFloat() * 100f)
                .coerceIn(0f, 100f)
        } else {
            null
        }
        // The baseline moves on every reply, including ones that produced no utilization.
        airSecsBaseline = airSecs
        airBaselineAtMs = nowMs

        // A noise floor of 0 is reported as no value (null).
        val noise = if (event.noiseFloorDbm != 0) event.noiseFloorDbm else null

        _events.emit(ProtocolEvent.RadioQualityReceived(noise, util))
    }

}
