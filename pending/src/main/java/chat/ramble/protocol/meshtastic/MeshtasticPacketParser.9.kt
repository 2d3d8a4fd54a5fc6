/*
 * Defines the closed set of events that parsing incoming packets yields: a received position with
 * signal, hop and timing fields, queue status keyed by a mesh packet id, a received reaction, and
 * a contact's status message. Many optional fields default to null or 0L, so a producer fills in
 * only what a packet carries.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.domain.model.Reaction

/**
 * The class holds only the nested Event hierarchy. Because Event is sealed, a when expression over
 * it can cover all four subclasses without an else branch, and adding a subclass stops such
 * expressions from compiling until the new case is handled.
 */
class MeshtasticPacketParser {

    /**
     * Events produced while parsing incoming packets.
     */
    sealed class Event {

        /** A received position, with its radio metrics and packet metadata. */
        data class PositionReceived(
            val fromContactId: String,
            val fromHex: String,
            val channelIndex: Int,
            val snr: Float?,
            val rssi: Int?,
            val relayNodeId: String?,
            val latitudeE7: Int? = null,
            val longitudeE7: Int? = null,
            val hops: Int? = null,
            val toNodeNum: Long = 0xFFFFFFFFL,
            val meshPacketId: Long = 0L,
            val rxTimeMs: Long = 0L,
            val sentTimeSeconds: Long? = null,
            val fixTimeSeconds: Long? = null,
        ) : Event()

        /** Queue status reported for a sent packet. */
        data class QueueStatus(
            val res: Int,
            val free: Int,
            val maxlen: Int,
            val meshPacketId: Long,
        ) : Event()

        /** A received [Reaction], with optional radio metrics. */
        data class ReactionReceived(
            val reaction: Reaction,
            val snr: Float? = null,
            val rssi: Int? = null,
            val hops: Int? = null,
            val relayNodeId: String? = null,
        ) : Event()

        /** A received status message from a contact. */
        data class StatusMessageReceived(
            val contactId: String,
            val fromHex: String,
            val status: String,
            val rxTimeMs: Long = 0L,
        ) : Event()
    }
}
