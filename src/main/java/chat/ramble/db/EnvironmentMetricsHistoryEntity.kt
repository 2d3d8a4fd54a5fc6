/*
 * One environment-metrics reading for a contact and the conversation it arrived on; every
 * measured value may be null.
 */
package chat.ramble.db

data class EnvironmentMetricsHistoryEntity(
    val id: String,
    val contactId: String,
    val channelId: String?,
    val timestampMs: Long,
    val temperature: Double?,
    val relativeHumidity: Double?,
    val barometricPressure: Double?,
    val iaq: Long?,
    val rxSnr: Double?,
    val windSpeed: Double?,
    val windGust: Double?,
    val windDirection: Long?,
    val rain1h: Double?,
    val rain24h: Double?,
)
