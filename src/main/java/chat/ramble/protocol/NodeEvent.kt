/*
 * Radio-level happenings a node reports while a test listens: a packet heard (our own lure's
 * rebroadcasts are flagged) and a reply to one of our pings.
 */
package chat.ramble.protocol

sealed class NodeEvent {
    /** A packet heard from [sourceId] (the relaying node, when known); [isLure] marks our own test packet. */
    data class PacketReceived(
        val sourceId: String?,
        val snr: Float?,
        val rssi: Int?,
        val timestampMs: Long,
        val isLure: Boolean = false,
    ) : NodeEvent()

    /** A reply from [sourceId] to a packet we sent. */
    data class PacketReplyReceived(
        val sourceId: String?,
        val snr: Float?,
        val rssi: Int?,
    ) : NodeEvent()
}
