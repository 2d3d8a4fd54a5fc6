package chat.ramble.domain.model

/**
 * A single utilization data point from one reporter.
 * @param reporterId    The ID of the reporter
 * @param timestampMs   When this data point was collected
 * @param utilization   Raw reported value
 */
data class UtilizationReport(
    val reporterId: String,
    val timestampMs: Long,
    val utilization: Float,
)
