/*
 * Decodes Meshtastic telemetry payloads into typed events, and supplies lookup tables for LoRa
 * modem preset defaults, node role names and region override slots. Telemetry parsing walks
 * protobuf fields with ProtoReader and opens each known sub-message with its own nested reader, so
 * readers never share a position and unknown fields are skipped. Role decoding takes two steps:
 * meshtasticRoleName turns the wire integer into a name, and meshtasticContactRole maps that name
 * onto the app's ContactRole. Every member is a stateless function of its arguments.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.domain.model.ContactRole

object MeshtasticPacketParser {

    // ── Event sealed class ────────────────────────────────────────────────────

    sealed class Event {
        /** Acknowledgement for the packet with [requestId]. */
        data class AckReceived(
            val requestId: Long,
            val errorCode: Int,
            val fromHex: String,
            val relayNodeHex: String?,
            val rssi: Int?,
            val snr: Float?,
            val hops: Int? = null,
            val txAttempts: Int = 0
        ) : Event()

        /**
         * Array properties compare by reference in a data class's equals and hashCode, so two
         * events with identical bytes are equal only when they share the same array.
         */
        data class AdminChannelResponse(
            val channelIndex: Int,
            val channelBytes: ByteArray
        ) : Event()

        data class AdminConfigResponse(
            val configType: Int,
            val sectionBytes: ByteArray
        ) : Event()

        data class AdminModuleConfigResponse(
            val moduleType: Int,
            val sectionBytes: ByteArray
        ) : Event()

        data class ChannelReceived(
            val slotIndex: Int,
            val name: String,
            val psk: ByteArray?
        ) : Event()
    }

    // ── LoRa modem preset defaults ────────────────────────────────────────────

    // Default bandwidth (kHz) for each modem preset value.
    fun defaultBandwidthKhz(modemPreset: Int): Int = when (modemPreset) {
        // Presets missing from the table, including negative or new values, take 250, like preset
        // 0. A new preset therefore needs entries in all three default tables, or it silently gets
        // preset-0-like values.
        0    -> 250
        1    -> 125
        2    -> 250
        3    -> 250
        4    -> 250
        5    -> 250
        6    -> 250
        7    -> 125
        8    -> 500
        9    -> 500
        10, 11 -> 125
        12, 13 -> 62
        14, 15 -> 16
        16   -> 500
        else -> 250
    }

    fun defaultCodingRate(modemPreset: Int): Int = when (modemPreset) {
        // Presets 8, 10, 11, 14 and 16 have no case here, so they take 5 through else, the same as
        // an unknown value.
        0, 2, 3, 4, 5, 6 -> 5
        1, 7, 9           -> 8
        12, 13, 15        -> 6
        else              -> 5
    }

    fun defaultSpreadFactor(modemPreset: Int): Int = when (modemPreset) {
        // An unknown preset yields 11, matching preset 0. Presets 6 and 8 share 7 even though
        // their bandwidths differ (250 against 500).
        0    -> 11
        1    -> 12
        2    -> 11
        3    -> 10
        4    -> 9
        5    -> 8
        6, 8 -> 7
        7    -> 11
        9    -> 11
        10   -> 9
        11   -> 10
        12, 14 -> 7
        13, 15 -> 8
        16   -> 9
        else -> 11
    }

    // ── Payload parsers ───────────────────────────────────────────────────────

    private fun parseTelemetry(payload: ByteArray, fromHex: String, fromContactId: String, channelIndex: Int, snr: Float?, rssi: Int?, relayNodeId: String?, hops: Int?, meshPacketId: Long, rxTimeMs: Long): Event {
        val r = ProtoReader(payload)
        var timeMs = 0L
        // Fields are read in wire order. The first recognised sub-message that carries data
        // returns at once, so any later sub-messages in the same payload are never read.
        while (r.hasNext()) when (r.readTag()) {
            // unsigned seconds, kept in milliseconds
            1 -> { val unixSec = r.readFixed32().toLong() and 0xFFFFFFFFL; timeMs = unixSec * 1000 }
            // timeMs holds field 1 only if that field came earlier on the wire; otherwise it is
            // still 0 when passed on. The unsigned mask turns a raw value read as -1 into
            // 4294967295 s, which is 4294967295000 ms.
            2 -> {
                // DeviceMetrics
                val d = ProtoReader(r.readBytes())
                var batteryPercent: Float = -1f
                var battVoltage: Float? = null
                var uptimeSec: Int? = null
                while (d.hasNext()) when (d.readTag()) {
                    1 -> uptimeSec = d.readVarint().toInt()
                    2 -> battVoltage = Float.fromBits(d.readFixed32())
                    3 -> batteryPercent = Float.fromBits(d.readFixed32())
                    else -> d.skipCurrent()
                }
                // a negative percentage means the field was absent
                if (batteryPercent >= 0f || uptimeSec != null)
                    // Voltage alone is not enough: a DeviceMetrics holding only field 2 falls
                    // through here, and parsing goes on with the next outer field.
                    return Event.DeviceMetricsReceived(
                        fromHex, batteryPercent, channelIndex, uptimeSec, battVoltage,
                        snr, rssi, relayNodeId, hops, meshPacketId, rxTimeMs, timeMs
                    )
            }
            3 -> {
                // EnvironmentMetrics
                val m = ProtoReader(r.readBytes())
                var temperatureC: Float? = null
                var relativeHumidity: Float? = null
                var barometricPressure: Float? = null
                var soilMoisture: Int? = null
                while (m.hasNext()) when (m.readTag()) {
                    1 -> temperatureC = Float.fromBits(m.readFixed32())
                    2 -> relativeHumidity = Float.fromBits(m.readFixed32())
                    3 -> barometricPressure = Float.fromBits(m.readFixed32())
                    7 -> soilMoisture = m.readVarint().toInt()
                    else -> m.skipCurrent()
                }
                // Any one of the four readings is enough. A block holding only skipped sub-fields
                // falls through to the next outer field.
                if (temperatureC != null || relativeHumidity != null || barometricPressure != null || soilMoisture != null)
                    return Event.EnvironmentMetricsReceived(
                        fromContactId, fromHex, channelIndex, snr, rssi, relayNodeId,
                        temperatureC, relativeHumidity, barometricPressure, soilMoisture,
                        hops, meshPacketId, rxTimeMs
                    )
            }
            6 -> {
                // LocalStats
                val ls = ProtoReader(r.readBytes())
                var upSec: Int? = null
                while (ls.hasNext()) when (ls.readTag()) {
                    15 -> upSec = ls.readVarint().toInt()
                    else -> ls.skipCurrent()
                }
                // Only field 15 is kept, and the event carries just the sender and the uptime,
                // without signal data.
                if (upSec != null) return Event.LocalStatsReceived(fromHex, upSec)
            }
            else -> r.skipCurrent()
        }
        // Reached when no sub-message produced an event, for example an empty payload or a
        // voltage-only DeviceMetrics. This keeps the signal data but drops every metric and the
        // timestamp.
        return Event.TelemetryReceived(
            fromContactId, fromHex, channelIndex,
            snr, rssi, relayNodeId, hops, rxTimeMs
        )
    }

    // ── Role names ────────────────────────────────────────────────────────────

    private fun meshtasticRoleName(role: Int): String = when (role) {
        // Negative codes and codes above 12 give UNKNOWN.
        0 -> "CLIENT"; 1 -> "CLIENT_MUTE"; 2 -> "ROUTER"; 3 -> "ROUTER_CLIENT"
        4 -> "REPEATER"; 5 -> "TRACKER"; 6 -> "SENSOR"; 7 -> "TAK"
        8 -> "CLIENT_HIDDEN"; 9 -> "LOST_AND_FOUND"; 10 -> "TAK_TRACKER"
        11 -> "ROUTER_LATE"; 12 -> "CLIENT_BASE"; else -> "UNKNOWN"
    }

    /**
     * ROUTER_CLIENT and REPEATER both collapse to ROUTER. TRACKER, SENSOR, LOST_AND_FOUND and any
     * unknown name become ContactRole.UNKNOWN. For example, role 4 gives "REPEATER" and then
     * ContactRole.ROUTER.
     */
    private fun meshtasticContactRole(roleName: String): ContactRole = when (roleName) {
        "CLIENT"         -> ContactRole.CLIENT
        "CLIENT_MUTE"    -> ContactRole.CLIENT_MUTE
        "CLIENT_HIDDEN"  -> ContactRole.CLIENT_HIDDEN
        "CLIENT_BASE"    -> ContactRole.CLIENT_BASE
        "ROUTER"         -> ContactRole.ROUTER
        "ROUTER_CLIENT"  -> ContactRole.ROUTER
        "REPEATER"       -> ContactRole.ROUTER
        "ROUTER_LATE"    -> ContactRole.ROUTER_LATE
        "TAK"            -> ContactRole.TAK
        "TAK_TRACKER"    -> ContactRole.TAK_TRACKER
        else             -> ContactRole.UNKNOWN
    }

    // ── Region override slot ──────────────────────────────────────────────────

    fun regionOverrideSlot(region: Int): Int = when (region) {
        // Only regions 27, 28 and 32 to 37 get a slot. 33 maps to itself, 34, 36 and 37 share 37,
        // and every other region gives 0.
        32   -> 1; 33 -> 33; 28 -> 51; 27 -> 26; 35 -> 137
        34, 36, 37 -> 37; else -> 0
    }
}
