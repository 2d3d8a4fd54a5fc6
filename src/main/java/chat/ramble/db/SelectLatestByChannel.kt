/*
 * Holds one row of channel readings with a timestamp, where every field, even channelId, may be
 * null.
 */
package chat.ramble.db

data class SelectLatestByChannel(
    public val channelId: String?,
    public val timestampMs: Long?,
    public val temperature: Double?,
    public val relativeHumidity: Double?,
    public val barometricPressure: Double?,
    public val iaq: Long?,
    public val windSpeed: Double?,
    public val rain24h: Double?,
)
