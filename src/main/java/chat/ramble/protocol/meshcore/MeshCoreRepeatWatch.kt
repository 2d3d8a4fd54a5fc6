/*
 * Holds pending repeat entries across frames; channel entries are looked up by packet-hash content
 * through PacketHashKey.
 */
package chat.ramble.protocol.meshcore

/**
 * Cross-frame repeat-tracking state: pending channel repeats keyed by
 * packet hash, and pending DM repeats.
 */
class MeshCoreRepeatWatch {
    internal val channelRepeats = LinkedHashMap<PacketHashKey, PendingRepeat>()
    internal val dmRepeats = mutableListOf<PendingDmRepeat>()
}

// An outgoing channel message waiting to be heard repeated, with the send attempt it came from.
internal class PendingRepeat(val messageId: String, val sentAtMs: Long, val attempt: Int)

/**
 * An outgoing DM waiting to be heard repeated, matched by the first byte of the destination and
 * source keys until a hearing binds it to that packet's hash.
 */
internal class PendingDmRepeat(val messageId: String, val destHash: Byte, val srcHash: Byte, val sentAtMs: Long) {
    var boundHash: ByteArray? = null
}
