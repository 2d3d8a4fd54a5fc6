package chat.ramble.domain.model

/** Radio-quality history of one node: hourly medians, utilization candles and window medians. */
data class RadioQualitySeries(
    val nodeId: String,
    val displayName: String,
    val latestTimestampMs: Long,
    val noiseFloorHistory: List<Float>,
    val channelUtilizationHistory: List<Float>,
    val channelUtilizationCandles: List<UtilizationCandle>,
    val medianNoiseFloorDbm: Int?,
    val medianChannelUtilization: Float?,
)
