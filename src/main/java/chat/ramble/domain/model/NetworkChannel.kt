/*
 * Holds one channel's settings within one network: an id built from the network and channel ids,
 * the notification level, a mode, and optional per-protocol tuning, with mute and telemetry flags
 * derived from these.
 */
package chat.ramble.domain.model

data class NetworkChannel(
    val id: String,
    val networkId: String,
    val channelId: String,
    val notificationLevel: ChannelNotificationLevel = ChannelNotificationLevel.ALL,
    val createdMs: Long = 0,
    val meshtasticHopLimit: Int? = null,
    val meshcoreRegion: String? = null,
    val mode: ChannelMode = ChannelMode.NONE,
    val aprsPath: String? = null,
) {
    /**
     * Only the MUTE level counts as muted; every other level reads as not muted.
     */
    val isMuted: Boolean get() = notificationLevel == ChannelNotificationLevel.MUTE
    val isTelemetryChannel: Boolean get() = mode == ChannelMode.TELEMETRY

    companion object {
        // No region selected.
        const val MESHCORE_REGION_UNSCOPED = ""
        /**
         * Delegates to ConversationKeys.networkChannelKey, so the key format is defined in one
         * place.
         */
        fun idFor(networkId: String, channelId: String): String =
            ConversationKeys.networkChannelKey(networkId, channelId)
    }
}
