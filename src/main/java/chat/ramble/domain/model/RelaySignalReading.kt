package chat.ramble.domain.model

/** One observation of a relay's signal quality. */
data class RelaySignalReading(
    val relayHex: String,
    val timestampMs: Long,
    val rssi: Int?,
    val snr: Float?,
)
