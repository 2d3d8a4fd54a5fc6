/*
 * Holds one contact's immutable per-network snapshot of reachability: hop counts, SNR and
 * channel-utilization samples with their medians, inbound and outbound paths, direct and indirect
 * packet counters, and neighbor confirmation. The latest readings come from the sample lists, and
 * isDirect judges direct reachability by protocol.
 */
package chat.ramble.domain.model

data class ContactNetworkPresence(
    val contactId: String,
    val networkId: String,
    val lastNodeId: String? = null,
    val lastSeenMs: Long = 0L,
    val hops: Int? = null,
    val recentHops: List<Int> = emptyList(),
    val medianHops: Float? = null,
    val recentSnr: List<Float> = emptyList(),
    val medianSnr: Float? = null,
    val recentChannelUtilization: List<Float> = emptyList(),
    val medianChannelUtilization: Float? = null,
    val latestChannelUtilizationMs: Long? = null,
    val outboundPath: List<String> = emptyList(),
    val outboundPathHashMode: Int = 0,
    val inboundPath: List<String> = emptyList(),
    val inboundPathUpdatedMs: Long? = null,
    val directPacketCount: Long = 0L,
    val indirectPacketCount: Long = 0L,
    val directRssiEwma: Double? = null,
    val neighborConfirmedMs: Long? = null,
    val neighborConfirmed: Boolean = false,
    /** Graph hop distance from the local node; null when unknown. */
    val graphHopsFromUs: Int? = null,
) {
    /**
     * Takes the last element of recentSnr as the latest reading, so this is null when no samples
     * exist.
     */
    val latestSnr: Float? get() = recentSnr.lastOrNull()
    val latestChannelUtilization: Float? get() = recentChannelUtilization.lastOrNull()

    /**
     * Direct-reachability predicate. It's protocol-aware because Meshtastic
     * and MeshCore answer "are we direct?" with different signals.
     */
    fun isDirect(protocol: NodeProtocol): Boolean = when (protocol) {
        // Needs a known hop count of exactly zero; null hops counts as not direct.
        NodeProtocol.MESHTASTIC -> hops != null && hops == 0
        // Direct only once an inbound path has been recorded and that path is empty; an empty path
        // with no timestamp is not direct.
        NodeProtocol.MESHCORE -> inboundPathUpdatedMs != null && inboundPath.isEmpty()
        NodeProtocol.APRS -> hops != null && hops == 0
    }
}
