package chat.ramble.protocol.meshtastic

/**
 * The inbound leg of an overheard completed traceroute: the hops before the
 * observer on the relevant route, and the SNR values aligned with them.
 */
data class OverheardLeg(val hops: List<String>, val snrRaw: List<Int>)
