/*
 * Defines value types for a Meshtastic packet parser: a sealed event hierarchy with an Unknown
 * case, a heard packet's header, and a region's spacing and padding in megahertz.
 */
package chat.ramble.protocol.meshtastic

// This file holds only part of the MeshtasticPacketParser class. This portion contains
// the Unknown event placeholder, the heard-packet header value type, and the region profile value type.
class MeshtasticPacketParser {

    /**
     * Being sealed lets a when over Event be exhaustive, with no else branch.
     */
    sealed class Event {

        object Unknown : Event()
    }

    /**
     * portnum is nullable, so a header can be built without a port number.
     */
    data class HeardPacketHeader(
        val from: Long,
        val packetId: Long,
        val portnum: Int?,
    )

    data class RegionProfile(
        val spacingMhz: Float,
        val paddingMhz: Float,
    )

}
