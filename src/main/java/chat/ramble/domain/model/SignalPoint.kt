package chat.ramble.domain.model

/** One signal reading at a point in time. */
data class SignalPoint(
    val timestampMs: Long,
    val rssi: Int?,
    val snr: Float?,
)
