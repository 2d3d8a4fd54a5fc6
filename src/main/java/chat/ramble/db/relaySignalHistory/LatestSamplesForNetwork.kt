package chat.ramble.db.relaySignalHistory

/**
 * The most recent signal-history sample for one relay of a network.
 * [rssi] and [snr] are null when no value was recorded.
 */
data class LatestSamplesForNetwork(
    val relayHex: String,
    val timestampMs: Long,
    val rssi: Long?,
    val snr: Double?,
)
