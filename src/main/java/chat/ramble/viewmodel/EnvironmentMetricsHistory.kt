/*
 * Sorts samples oldest first, keeping input order on equal timestamps, then builds series in the
 * given temperature unit.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.EnvSeries
import chat.ramble.domain.model.EnvironmentMetricsSample
import chat.ramble.domain.model.TemperatureUnit
import chat.ramble.domain.model.environmentSeries

internal fun List<EnvironmentMetricsSample>.environmentMetricsHistory(
    unit: TemperatureUnit,
): List<EnvSeries> = environmentSeries(sortedWith(environmentSampleTimestampOrder), unit)
