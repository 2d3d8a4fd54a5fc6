/*
 * Immutable record linking a network to a channel, with per-link settings and optional
 * protocol-specific fields.
 */
package chat.ramble.db

data class NetworkChannelEntity(
    val id: String,
    val networkId: String,
    val channelId: String,
    val notificationLevel: Long,
    val isMuted: Long,
    val createdMs: Long,
    val meshtasticHopLimit: Long?,
    val meshcoreRegion: String?,
    val isTelemetryChannel: Long,
    val aprsPath: String?,
)
