/*
 * Holds one radio-quality sample row; either reading may be null.
 */
package chat.ramble.db

data class RadioQualitySampleEntity(
    val id: String,
    val networkId: String,
    val nodeId: String,
    val timestampMs: Long,
    val noiseFloorDbm: Long?,
    val channelUtilization: Double?,
)
