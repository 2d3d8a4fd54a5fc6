/*
 * Declares the result types for a Meshtastic packet parser that is built by dependency injection
 * with a node info store and a node config store, and that reports parsed data as subclasses of
 * one sealed event type.
 */
package chat.ramble.protocol.meshtastic

import javax.inject.Inject

/**
 * The javax.inject constructor annotation lets an injector create this parser and supply both
 * stores.
 */
class MeshtasticPacketParser @Inject constructor(
    private val myNodeInfoStore: MeshtasticMyNodeInfoStore,
    private val myNodeConfigStore: MeshtasticMyNodeConfigStore
) {

    // Events for configuration completion, device metadata, device metrics
    // and environment metrics received from a node.
    sealed class Event {
        /**
         * As a data class, two events with the same configId are equal.
         */
        data class ConfigCompleteReceived(val configId: Long) : Event()
        data class DeviceMetadataReceived(val firmwareVersion: String) : Event()

        /**
         * Optional radio and battery readings default to null when omitted, while meshPacketId,
         * rxTimeMs and timeMs default to 0.
         */
        data class DeviceMetricsReceived(
            val fromHex: String,
            val channelUtilization: Float,
            val channelIndex: Int,
            val batteryLevel: Int? = null,
            val voltage: Float? = null,
            val snr: Float? = null,
            val rssi: Int? = null,
            val relayNodeId: String? = null,
            val hops: Int? = null,
            val meshPacketId: Long = 0,
            val rxTimeMs: Long = 0,
            val timeMs: Long = 0
        ) : Event()

        /**
         * Unlike device metrics, this event also carries fromContactId and has no timeMs field.
         */
        data class EnvironmentMetricsReceived(
            val fromContactId: String,
            val fromHex: String,
            val channelIndex: Int,
            val snr: Float? = null,
            val rssi: Int? = null,
            val relayNodeId: String? = null,
            val temperature: Float? = null,
            val relativeHumidity: Float? = null,
            val barometricPressure: Float? = null,
            val iaq: Int? = null,
            val hops: Int? = null,
            val meshPacketId: Long = 0,
            val rxTimeMs: Long = 0
        ) : Event()
    }

}
