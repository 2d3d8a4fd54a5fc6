package chat.ramble.domain.model

/** One device-metrics sample reported for a contact. */
data class DeviceMetricsSample(
  val id: String,
  val contactId: String,
  val timestampMs: Long,
  val batteryLevel: Int? = null,
  val voltage: Float? = null,
  val channelUtilization: Float? = null,
  val rxSnr: Float? = null,
)
