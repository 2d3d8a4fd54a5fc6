/*
 * Declares the events a Meshtastic packet parser produces, as a sealed Event hierarchy nested in a
 * parser that is built with a function supplying the device's MAC bytes, which may be null.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.domain.model.Contact

// Holds the sealed Event hierarchy, whose subclasses describe the events decoded
// from Meshtastic packets: local node information, received node information,
// and ping requests.
class MeshtasticPacketParser(private val deviceMacSupplier: () -> ByteArray?) {

    /**
     * Because Event is sealed, a `when` over its three subclasses can be exhaustive without an
     * else branch.
     */
    sealed class Event {
        // node info came from the device itself (myInfo)
        data class MyNodeInfoReceived(
            val nodeNum: Long,
            val shortName: String,
            val longName: String,
            val role: String,
            val isUnmessageable: Boolean,
            val hexId: String,
        ) : Event()
        /**
         * Node numbers are Longs so unsigned 32-bit values such as 0xFFFFFFFF stay positive;
         * equality compares userProto by array reference, not contents.
         */
        data class NodeInfoReceived(
            val contact: Contact,
            val channelIndex: Int = 0,
            val snr: Float? = null,
            val rssi: Int? = null,
            val relayNodeId: String? = null,
            val hops: Int? = null,
            val isCached: Boolean = false,
            val toNodeNum: Long = 0xFFFFFFFFL, // broadcast by default
            val meshPacketId: Long = 0L,
            val rxTimeMs: Long = 0L,
            // raw encoded user payload, if available
            val userProto: ByteArray? = null,
        ) : Event()

        /**
         * Unlike hops, rxSnr and rxRssi have no defaults, so callers must pass null explicitly
         * when unknown.
         */
        data class PingRequestReceived(
            val fromContactId: String,
            val fromHex: String,
            val toNodeNum: Long,
            val timestampMs: Long,
            val channelIndex: Int,
            val rxSnr: Float?,
            val rxRssi: Int?,
            // hop count, if known
            val hops: Int? = null,
        ) : Event()
    }
}
