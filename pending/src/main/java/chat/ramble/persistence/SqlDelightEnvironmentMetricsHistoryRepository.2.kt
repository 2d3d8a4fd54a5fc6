/*
 * Turns stored environment-metrics history rows into domain samples. Each numeric column is
 * narrowed to the type the sample model uses. Missing readings stay null.
 */
package chat.ramble.persistence

import chat.ramble.db.EnvironmentMetricsHistoryEntity
import chat.ramble.domain.model.EnvironmentMetricsSample

private const val DELETE_CHUNK = 400

/**
 * A null column stays null through the safe call. A present value is narrowed with toFloat or
 * toInt, so precision or range the column holds beyond that type is not kept.
 */
private fun EnvironmentMetricsHistoryEntity.toSample(): EnvironmentMetricsSample =
    EnvironmentMetricsSample(
        id = id,
        contactId = contactId,
        timestampMs = timestampMs,
        channelId = channelId,
        temperature = temperature?.toFloat(),
        relativeHumidity = relativeHumidity?.toFloat(),
        barometricPressure = barometricPressure?.toFloat(),
        iaq = iaq?.toInt(),
        rxSnr = rxSnr?.toFloat(),
        windSpeed = windSpeed?.toFloat(),
        windGust = windGust?.toFloat(),
        windDirection = windDirection?.toInt(),
        rain1h = rain1h?.toFloat(),
        rain24h = rain24h?.toFloat()
    )
