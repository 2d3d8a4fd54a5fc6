/*
 * One node's sample at timestampMs; noise floor and utilization may be null.
 */
package chat.ramble.db.radioQualityHistory

data class LatestSamplesForNetwork(
    val nodeId: String,
    val timestampMs: Long,
    val noiseFloorDbm: Long?,
    val channelUtilization: Double?,
)
