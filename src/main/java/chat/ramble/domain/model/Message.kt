/*
 * Holds one chat message as an immutable value, with its channel or direct-contact ids, routing
 * path, signal readings, delivery state and reactions. The derived members classify how an
 * incoming message arrived. internetOnly builds on internetRelayedOverRf, which builds on
 * mqttRelayedOverRf, so changing the RF test changes all three.
 */
package chat.ramble.domain.model

/**
 * Zero RSSI and zero SNR count as no reading. Example: an incoming MQTT message with rssi null and
 * snr 0f has mqttRelayedOverRf false, so receivedOverInternet is true. Under APRS with relayNodeId
 * set, internetRelayedOverRf becomes true and internetOnly false, while receivedOverInternet stays
 * true because it ignores protocol.
 */
data class Message(
    val id: String,
    val channelId: String?,
    val dmContactId: String?,
    val nodeId: String,
    val fromContactId: String,
    val isOutgoing: Boolean,
    val body: String,
    val replyToId: String? = null,
    val reactions: List<Reaction> = emptyList(),
    val timestampMs: Long,
    val nodeTimestampMs: Long? = null,
    val hops: Int? = null,
    val hopStart: Int? = null,
    val rssi: Int? = null,
    val snr: Float? = null,
    val relayNodeId: String? = null,
    val pathNodeIds: List<String> = emptyList(),
    val relays: List<RelayInfo> = emptyList(),
    val viaMqtt: Boolean = false,
    val isRead: Boolean = false,
    val sendState: SendState = SendState.NONE,
    val lastRepeatTimestampMs: Long? = null,
    val ackedAtMs: Long? = null,
    val sendError: String? = null,
    val xeddsaSigned: Boolean = false,
    val meshcoreScope: String? = null,
    val toHexId: String? = null,
    val replyReaction: String? = null,
    val txAttempts: Int? = null,
    val pathReceptions: List<PathReception> = emptyList(),
) {
    /** An incoming message that carries an XEdDSA signature. */
    val verifiedInbound: Boolean get() = !isOutgoing && xeddsaSigned

    /** An incoming MQTT message that also has RF signal readings (non-zero RSSI or SNR). */
    val mqttRelayedOverRf: Boolean
        get() = viaMqtt && !isOutgoing && ((rssi ?: 0) != 0 || (snr ?: 0f) != 0f)

    /** A message that came over MQTT without an RF leg seen by this device. */
    val receivedOverInternet: Boolean
        get() = viaMqtt && !mqttRelayedOverRf

    /**
     * True when an internet-delivered message also has an RF leg here: either
     * [mqttRelayedOverRf], or an incoming APRS MQTT message with a known [relayNodeId].
     */
    fun internetRelayedOverRf(protocol: NodeProtocol?): Boolean =
        mqttRelayedOverRf ||
            (protocol == NodeProtocol.APRS && viaMqtt && !isOutgoing && !relayNodeId.isNullOrEmpty())

    /** A message received over the internet (viaMqtt) with no RF link at all. */
    fun internetOnly(protocol: NodeProtocol?): Boolean =
        viaMqtt && !internetRelayedOverRf(protocol)
}
