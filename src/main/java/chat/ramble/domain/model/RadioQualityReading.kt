package chat.ramble.domain.model

/** One noise-floor and/or channel-utilization report from a node. */
data class RadioQualityReading(
    val nodeId: String,
    val timestampMs: Long,
    val noiseFloorDbm: Int?,
    val channelUtilization: Float?,
)
