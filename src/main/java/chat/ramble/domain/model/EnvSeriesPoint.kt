/*
 * A single value paired with its timestamp, used as an EnvSeries entry.
 */
package chat.ramble.domain.model

data class EnvSeriesPoint(
    val timestampMs: Long,
    val value: Float
)
