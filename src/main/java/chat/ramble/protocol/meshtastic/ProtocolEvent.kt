/*
 * Defines the closed set of events that the protocol layer hands to its consumers, each one an
 * immutable value that carries only the fields parsed for that kind of occurrence. The types hold
 * no logic and share no state, and they need no order of calls. Because the base class is sealed,
 * a `when` over a ProtocolEvent can be exhaustive without an else branch. That means adding a
 * subclass makes every such `when` fail to compile until it handles the new case.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.PacketCategory
import chat.ramble.domain.model.Reaction

/**
 * Subclasses can only be declared in this package and module, which lets the compiler know every
 * case that a consumer has to handle.
 */
sealed class ProtocolEvent {

    /**
     * This is a singleton with no payload, so every occurrence is the same instance, and consumers
     * can test for it with `is` or `==`.
     */
    object HandshakeComplete : ProtocolEvent()

    /**
     * The five fields are all non-null, so a consumer never has to handle a partially known local
     * identity.
     */
    data class MyInfoReceived(
        val hexId: String,
        val shortName: String,
        val longName: String,
        val role: String,
        val isUnmessageable: Boolean
    ) : ProtocolEvent()

    /**
     * This event carries the node's clock and the phone's clock together in milliseconds, so both
     * readings refer to the same reception and can be compared directly.
     */
    data class NodeClockReceived(
        val nodeTimeMs: Long,
        val phoneTimeMs: Long
    ) : ProtocolEvent()

    data class ContactUpdated(
        val contact: Contact
    ) : ProtocolEvent()

    data class ChannelDiscovered(
        val name: String,
        val slotIndex: Int
    ) : ProtocolEvent()

    data class MessageReceived(
        val message: Message
    ) : ProtocolEvent()

    data class ReactionReceived(
        val reaction: Reaction
    ) : ProtocolEvent()

    data class ActivityReceived(
        val record: ActivityRecord
    ) : ProtocolEvent()

    /**
     * A packet heard from a contact, with its category, time and a key for
     * dropping duplicates.
     */
    data class PacketHeard(
        val contactId: String,
        val category: PacketCategory,
        val timestampMs: Long,
        val dedupeKey: String
    ) : ProtocolEvent()

    /**
     * With the defaults, `Error("timeout")` is a fatal error that is not a transport error, so a
     * caller has to pass `isFatal = false` to report a recoverable problem.
     */
    data class Error(
        val message: String,
        val isTransportError: Boolean = false,
        val isFatal: Boolean = true
    ) : ProtocolEvent()

    data class BatteryReceived(
        val batteryLevel: Int,
        val voltage: Float
    ) : ProtocolEvent()

    data class FirmwareVersionReceived(val firmwareVersion: String) : ProtocolEvent()

    /**
     * A mesh beacon. [hasOfferChannel] is false for a beacon without a channel offer.
     */
    data class MeshBeaconDetected(
        val senderContactId: String,
        val senderHexId: String,
        val message: String,
        val hasOfferChannel: Boolean,
        val offerChannelNum: Int,
        val offerChannelName: String,
        val offerChannelPsk: ByteArray?,
        val offerRegion: Int,
        val offerPreset: Int?,
        val heardRegion: Int?,
        val heardBandwidthHz: Int?,
        val heardSpreadFactor: Int?,
        val heardAtMs: Long
    ) : ProtocolEvent()

    /**
     * Hops and relayNodeHex default to null, so an acknowledgement built without route details
     * still constructs; consumers must treat null as unknown.
     */
    data class PingAck(
        val requestId: Long,
        val toContactId: String,
        val errorCode: Int,
        val fromSelf: Boolean,
        val snr: Float?,
        val rssi: Int?,
        val roundTripMs: Long,
        val hops: Int? = null,
        val relayNodeHex: String? = null
    ) : ProtocolEvent()

    /**
     * One repeat of a network test, with the relaying node's signal readings and hops.
     */
    data class NetworkTestRepeat(
        val requestId: Long,
        val errorCode: Int,
        val relayNodeHex: String?,
        val rssi: Int?,
        val snr: Float?,
        val hops: Int?,
        val remoteSnr: Float? = null
    ) : ProtocolEvent()

    /**
     * Noise floor and channel utilization of the radio; either field may be absent.
     */
    data class RadioQualityReceived(
        val noiseFloorDbm: Int? = null,
        val channelUtilization: Float? = null
    ) : ProtocolEvent()

    /**
     * The region names a repeater reported; [names] may be empty.
     */
    data class MeshCoreRegions(
        val repeaterHex: String,
        val names: List<String>,
        val floodsUnscoped: Boolean
    ) : ProtocolEvent()

    /**
     * Only channelUtilization is required here, unlike BatteryReceived, where the level and
     * voltage are always present. A metrics report without battery data leaves both of those
     * fields null.
     */
    data class DeviceMetricsReceived(
        val channelUtilization: Float,
        val batteryLevel: Int? = null,
        val voltage: Float? = null
    ) : ProtocolEvent()

    /**
     * The radio config reported by the node. [usePreset] tells whether [modemPreset]
     * is in effect.
     */
    data class RadioConfigReceived(
        val usePreset: Boolean,
        val modemPreset: Int,
        val txEnabled: Boolean,
        val bandwidth: Int,
        val spreadFactor: Int,
        val codingRate: Int,
        val frequencySlot: Int,
        val frequency: Float,
        val frequencyOverride: Float?,
        val region: Int,
        val txPower: Int,
        val frequencyHz: Long? = null,
        val bandwidthHz: Int? = null
    ) : ProtocolEvent()
}
