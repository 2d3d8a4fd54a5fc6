/*
 * One device-metrics sample for a contact; every measured value may be null.
 */
package chat.ramble.db

data class DeviceMetricsHistoryEntity(
    val id: String,
    val contactId: String,
    val timestampMs: Long,
    val batteryLevel: Long?,
    val voltage: Double?,
    val channelUtilization: Double?,
    val rxSnr: Double?,
)
