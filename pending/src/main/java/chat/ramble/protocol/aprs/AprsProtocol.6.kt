/*
 * Processes APRS traffic for one node: it merges pending extension frames into inbound messages,
 * identifies Ramble peers by their announced hardware id, turns positions and weather into
 * activity entries, and runs an automatic position beacon. pendingExtensions, stations and
 * conversationKeys are mutable state shared by these paths, with no locking shown. The beacon loop
 * starts once startBeaconing is given a scope and runs until that scope is cancelled.
 */
package chat.ramble.protocol.aprs

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The station, isActiveRadio and clock lambdas are read on every beacon tick, so configuration
 * changes take effect without restarting the loop.
 */
class AprsProtocol(
    private val nodeId: String,
    private val store: AprsStore,
    private val debugLog: DebugLogManager,
    private val isActiveRadio: suspend () -> Boolean,
    private val station: () -> AprsTxStation?,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {

    // Entry 0 is the key generalKey returns for positions, and entry 1 is used for weather. A
    // missing entry yields a null key.
    private var conversationKeys: Map<Int, String> = emptyMap()

    // Keyed "source|messageId". Each value holds the extension and the time it was stored, which
    // withExtension checks against EXTENSION_TTL_MS.
    private val pendingExtensions = LinkedHashMap<String, Pair<RambleFrame.Extension, Long>>()

    /** Applies a pending extension frame (full text, reply target) to a
     *  message. Entries older than the TTL are dropped unused. */
    private suspend fun withExtension(
        message: Message,
        source: String,
        messageId: String?,
        channelKey: String?,
        dmContactId: String?,
        now: Long
    ): Message {
        // Without a message id there is no key to look the extension up by.
        if (messageId == null) return message
        // remove consumes the entry, so an extension is applied at most once and is discarded even
        // when it turns out to be stale.
        val pending = pendingExtensions.remove("$source|$messageId") ?: return message
        val (ext, at) = pending
        // An entry stored at 1000 and read at 301001 is 300001 ms old, which exceeds the TTL, so
        // it is ignored. An entry exactly 300000 ms old still applies.
        if (now - at > EXTENSION_TTL_MS) return message
        // If the reply reference cannot be resolved in the same channel or DM, the message keeps
        // its existing replyToId.
        val replyToId = ext.replyTo?.let { findByRef(it, channelKey, dmContactId)?.id }
            ?: message.replyToId
        val body = ext.fullText?.let { RambleFrame.sanitizeText(it) } ?: message.body
        return message.copy(body = body, replyToId = replyToId)
    }

    private suspend fun findByRef(
        ref: RambleFrame.Ref, channelKey: String?, dmContactId: String?
    ): Message? {
        // A channel key takes precedence over a DM contact. With neither, there is nowhere to
        // search.
        val recent = when {
            channelKey != null -> store.recentChannelMessages(channelKey, LIVE_LIMIT)
            dmContactId != null -> store.recentDirectMessages(dmContactId, LIVE_LIMIT)
            else -> return null
        }
        // Only the up to LIVE_LIMIT rows the store returns are compared, so a target outside them
        // is not found.
        return recent.firstOrNull { AprsRowRef.of(it.id) == ref }
    }
    /** A peer that names the Ramble hardware id is a Ramble node, whatever its
     *  callsign says. Cached entries answer instantly; otherwise the stored
     *  contact is checked. */
    private suspend fun isRambleStation(callSsid: String): Boolean {
        // Uppercasing makes the cache lookup and the contact id case-insensitive.
        val key = callSsid.uppercase()
        // A cached station with a null hardware value falls through to the stored contact.
        stations[key]?.hardware?.let { return it == RAMBLE_HARDWARE }
        return store.getContact(Contact.aprsId(key))?.hardwareModel == RAMBLE_HARDWARE
    }
    private val stations = HashMap<String, KnownStation>()


    // region inbound

    private suspend fun emitPosition(
        contactId: String, position: AprsPosition, now: Long, outgoing: Boolean = false
    ) {
        // Coordinates are scaled by 1e7 and rounded, so 51.5 becomes 515000000. Even ±180 × 1e7
        // fits in an Int. precisionBits is set only when the position is ambiguous.
        emitActivity(
            contactId,
            ActivityType.POSITION,
            now,
            generalKey(),
            ActivityPayload.Position(
                latEI = (position.latitude * 1e7).roundToInt(),
                lonEI = (position.longitude * 1e7).roundToInt(),
                precisionBits = position.cellMinutes.takeIf { position.ambiguity > 0 }
            ),
            outgoing
        )
    }

    private suspend fun emitWeather(contactId: String, weather: AprsWeather, now: Long) {
        emitActivity(
            contactId, ActivityType.TELEMETRY, now, conversationKeys[1],
            ActivityPayload.Telemetry(
                temperatureC = weather.temperatureC?.toFloat(),
                humidityPercent = weather.humidityPercent?.toFloat(),
                pressureHpa = weather.pressureHpa?.toFloat(),
                windSpeedMph = weather.windSpeedMs?.toFloat(),
                windGustMph = weather.windGustMs?.toFloat(),
                windDirectionDeg = weather.windDirectionDeg,
                rain1hMm = weather.rain1hMm?.toFloat(),
                rain24hMm = weather.rain24hMm?.toFloat()
            )
        )
    }

    private fun generalKey(): String? = conversationKeys[0]

    // endregion

    // region automatic beacon

    /** Wake-up tick for the automatic beacon. The interval can change while the
     *  node runs, so this cannot be a fixed schedule: poll cheaply and send only
     *  once the configured interval has elapsed. */
    private fun startBeaconing(scope: CoroutineScope) {
        scope.launch {
            // Zero means no schedule has been set yet.
            var nextDue = 0L
            while (isActive) {
                // Failures while reading the config or the radio state count as beaconing being
                // off for this tick.
                val config = try {
                    station()
                        // A node with no position source has nothing to beacon.
                        ?.takeIf { it.beacon.intervalMs != null && it.beacon.hasSource }
                        // Only beacon while this radio is the active one.
                        ?.takeIf { isActiveRadio() }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the scope can stop the loop.
                    throw e
                } catch (e: Exception) {
                    null
                }
                val interval = config?.beacon?.intervalMs
                if (config == null || interval == null) {
                    delay(BEACON_TICK_MS)
                    // Off, or the radio is no longer ours: forget any accrued
                    // debt, so re-enabling restarts the full cadence rather
                    // than bursting out at once.
                    nextDue = 0L
                    continue
                }
                // With a 600000 ms interval and a first tick at 1000, nextDue becomes 601000. The
                // loop then sleeps in 30000 ms steps until that time.
                val now = clock()
                // First time running: wait a whole interval rather than beaconing
                // immediately.
                if (nextDue == 0L) nextDue = now + interval
                if (now < nextDue) {
                    // Short ticks keep the debt honest across a live interval
                    // reduction too.
                    delay(minOf(nextDue - now, BEACON_TICK_MS))
                    continue
                }
                // The next send is scheduled from the actual send time, so a late tick shifts the
                // cadence rather than triggering catch-up sends.
                nextDue = now + interval
                try {
                    beaconPosition(config, AprsPath.DEFAULT)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Keep ticking: a failed beacon must not end the loop.
                    // Log why, so a silent station is diagnosable.
                    debugLog.log(
                        nodeId = nodeId, transport = logName, direction = DebugLogEntry.Direction.EVENT,
                        summary = "Beacon not sent: ${e.message}",
                    )
                }
            }
        }
    }

    // endregion

    companion object {
        /** The hardware id Ramble stations announce. */
        val RAMBLE_HARDWARE = AprsDeviceId.describe("APZRMB")

        private const val EXTENSION_TTL_MS = 300_000L
        private const val LIVE_LIMIT = 300
        /**
         * This is the longest sleep per tick, which bounds how long it takes to notice a config
         * change.
         */
        private const val BEACON_TICK_MS = 30_000L
    }
}
