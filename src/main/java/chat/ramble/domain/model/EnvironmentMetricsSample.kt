package chat.ramble.domain.model

/**
 * One stored environment-telemetry sample for a contact.
 *
 * Metric fields are null when the sample didn't carry them.
 */
data class EnvironmentMetricsSample(
    val id: String,
    val contactId: String,
    val timestampMs: Long,
    val channelId: String? = null,
    val temperature: Float? = null,
    val relativeHumidity: Float? = null,
    val barometricPressure: Float? = null,
    val iaq: Int? = null,
    /** Received signal-to-noise ratio. */
    val rxSnr: Float? = null,
    val windSpeed: Float? = null,
    val windGust: Float? = null,
    val windDirection: Int? = null,
    val rain1h: Float? = null,
    val rain24h: Float? = null
)
