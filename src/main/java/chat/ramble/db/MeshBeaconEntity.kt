/*
 * Records a heard mesh beacon as one flat row: its offered region, preset and channel, the radio
 * settings heard, sender ids, first and last hearing times, count and ignore time.
 */
package chat.ramble.db

data class MeshBeaconEntity(
    val id: String,
    val message: String,
    val offerRegion: Long,
    val offerPreset: Long?,
    val hasOfferChannel: Long,
    val offerChannelNum: Long,
    val offerChannelName: String,
    val offerChannelPsk: ByteArray?,
    val heardRegion: Long?,
    val heardBandwidthHz: Long?,
    val heardSpreadFactor: Long?,
    val lastSenderContactId: String?,
    val lastSenderHexId: String,
    val lastHeardNodeId: String?,
    val firstHeardMs: Long,
    val lastHeardMs: Long,
    val heardCount: Long,
    val ignoredAtMs: Long?,
)
