package chat.ramble.domain.model

/**
 * The most-recent battery sample for a node, in domain terms.
 *
 * @param batteryLevel battery level in percent.
 * @param timestampMs when this value was recorded.
 */
data class BatterySnapshot(
    val batteryLevel: Int,
    val timestampMs: Long,
)
