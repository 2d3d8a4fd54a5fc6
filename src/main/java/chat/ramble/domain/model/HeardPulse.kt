package chat.ramble.domain.model

/** One observed packet pulse. */
data class HeardPulse(
    val id: String,
    val heardAtMs: Long,
    val latitude: Double,
    val longitude: Double,
    val isOrigin: Boolean,
    val isOutbound: Boolean,
)
