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
