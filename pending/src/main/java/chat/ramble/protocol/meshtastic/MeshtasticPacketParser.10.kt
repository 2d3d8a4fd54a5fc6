/*
 * Declares the results a Meshtastic packet parser hands to its callers: a received text message,
 * signal and relay telemetry, and a traceroute reply. Each result is an immutable data class, so
 * events compare by value.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.domain.model.Message

class MeshtasticPacketParser {

    /**
     * Because the class is sealed, a `when` over an Event can cover every case without an else
     * branch, and a new subclass must be handled wherever that is done.
     */
    sealed class Event {
        data class TextMessageReceived(
            val message: Message,
            val channelIndex: Int,
            val toNodeNum: Long,
            val senderShortNameHint: String? = null,
            // Raw packet, or null if not carried with the message.
            val rawPacket: String? = null,
        ) : Event()

        /**
         * Leaving out the hop count yields null.
         */
        data class TelemetryReceived(
            val fromContactId: String,
            val fromHex: String,
            val channelIndex: Int,
            val snr: Float?,
            val rssi: Int?,
            val relayNodeId: String?,
            val hops: Int? = null,
            /** Packet receive time in epoch ms. 0 if not available. */
            val rxTimeMs: Long = 0L,
        ) : Event()

        /**
         * Callers may omit the mesh packet id, relay node and MQTT flag, which then default to 0,
         * null and false.
         */
        data class TracerouteReceived(
            val fromContactId: String,
            val fromHex: String,
            val toNodeNum: Long,
            val timestampMs: Long,
            val routeHexIds: List<String>,
            val snrRawValues: List<Int>,
            val routeBackHexIds: List<String>,
            val snrBackRawValues: List<Int>,
            val hopStart: Int,
            val hopLimit: Int,
            val rxSnr: Float?,
            val channelIndex: Int,
            val requestId: Long,
            val meshPacketId: Long = 0L,
            val relayNodeId: String? = null,
            val viaMqtt: Boolean = false,
        ) : Event()
    }
}
