/*
 * Defines the events as a sealed hierarchy of immutable data classes: radio LoRa settings, a
 * node's noise-floor reading, and a beacon from another node that may offer a channel. Because
 * Event is sealed, a `when` over it can be exhaustive, so adding a subtype makes such `when`
 * expressions fail to compile until they handle it.
 */
package chat.ramble.protocol.meshtastic

/**
 * Events are referenced as MeshtasticPacketParser.Event. In MeshBeaconReceived, the generated
 * equals and hashCode compare offerChannelPsk by array identity, not by content. A beacon built
 * without meshPacketId or rxTimeMs gets 0 for them.
 */
class MeshtasticPacketParser {

    // -----------------------------------------------------------------------
    // Event types
    // -----------------------------------------------------------------------

    sealed class Event {
        /** LoRa modem configuration of the radio. */
        data class LoRaConfigReceived(
            val usePreset: Boolean,
            val modemPreset: Int,
            val bandwidth: Int,
            val spreadFactor: Int,
            val codingRate: Int,
            val frequencySlot: Int,
            val frequency: Float,
            val region: Int,
            val txEnabled: Boolean,
            val txPower: Int,
            val hopLimit: Int,
        ) : Event()

        /** Noise-floor telemetry reported by a node. */
        data class LocalStatsReceived(
            val fromHex: String,
            val noiseFloorDbm: Int,
        ) : Event()

        /** Mesh beacon from another node, optionally offering a channel. */
        data class MeshBeaconReceived(
            val fromContactId: String,
            val fromHex: String,
            val message: String,
            val hasOfferChannel: Boolean,
            val offerChannelNum: Int,
            val offerChannelName: String,
            val offerChannelPsk: ByteArray?,
            val offerRegion: Int,
            val offerPreset: Int?,
            val channelIndex: Int,              // channel index this arrived on
            val snr: Float?,
            val rssi: Int?,
            val hops: Int?,
            val meshPacketId: Long = 0L,
            val rxTimeMs: Long = 0L,
        ) : Event()
    }
}
