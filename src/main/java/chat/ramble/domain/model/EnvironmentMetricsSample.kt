/*
 * Turns stored environment samples into chart data and chooses which older samples can be pruned.
 * valueFor maps each metric to one sample field. idsBeyondDailyExtremes uses it to keep, per day
 * and metric, the samples holding the lowest and highest value. environmentSeries uses it to build
 * one display-converted series per metric, and envYDomain gives each series its Y range.
 */
package chat.ramble.domain.model

import chat.ramble.util.startOfLocalDayMs
import kotlin.math.abs
import kotlin.math.max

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

/** Age (one hour) after which an environment sample counts as stale. */
const val ENV_STALE_MS: Long = 60 * 60 * 1000L

/** The chartable reading for [metric] out of one sample, or null when the node didn't report it. */
fun EnvironmentMetricsSample.valueFor(metric: EnvMetric): Float? = when (metric) {
    EnvMetric.TEMPERATURE -> temperature
    EnvMetric.HUMIDITY -> relativeHumidity
    EnvMetric.PRESSURE -> barometricPressure
    EnvMetric.IAQ -> iaq?.toFloat()
    EnvMetric.WIND -> windSpeed
    EnvMetric.RAIN -> rain24h
}

/**
 * The ids of [older] samples that do **not** set a per-day minimum or maximum for any metric, so
 * they can be pruned without losing the daily extremes. Days are bucketed by [dayStart].
 */
fun idsBeyondDailyExtremes(
    older: List<EnvironmentMetricsSample>,
    dayStart: (Long) -> Long = ::startOfLocalDayMs,
): List<String> {
    if (older.isEmpty()) return emptyList()
    // Sorting by timestamp and then id settles ties the same way on every call: the earliest
    // sample with an extreme value is the one kept, and the returned ids come out in time order.
    val ordered = older.sortedWith(
        compareBy(EnvironmentMetricsSample::timestampMs, EnvironmentMetricsSample::id),
    )
    val keep = mutableSetOf<String>()
    ordered.groupBy { dayStart(it.timestampMs) }.values
        .forEach { daySamples ->
            EnvMetric.entries.forEach { metric ->
                var min: EnvironmentMetricsSample? = null
                // Zero is only a placeholder here. The null checks on min and max make the first
                // reported value always win, so days with all-negative readings still work.
                var minValue = 0f
                var max: EnvironmentMetricsSample? = null
                var maxValue = 0f
                daySamples.forEach { sample ->
                    val v = sample.valueFor(metric) ?: return@forEach
                    if (min == null || v < minValue) { min = sample; minValue = v }
                    if (max == null || v > maxValue) { max = sample; maxValue = v }
                }
                // A sample kept for any one metric is never returned, even when it is ordinary for
                // every other metric.
                min?.let { keep += it.id }
                max?.let { keep += it.id }
            }
        }
    return ordered.filterNot { it.id in keep }.map { it.id }
}

/**
 * One series per metric that has any values, ordered as [samples], converted for display in
 * [temperatureUnit], with a mildly padded Y domain from [envYDomain].
 */
fun environmentSeries(
    samples: List<EnvironmentMetricsSample>,
    temperatureUnit: TemperatureUnit = TemperatureUnit.DEFAULT,
): List<EnvSeries> = EnvMetric.entries.mapNotNull { metric ->
    val points = samples.mapNotNull { s ->
        s.valueFor(metric)?.let { EnvSeriesPoint(s.timestampMs, metric.displayValue(it, temperatureUnit)) }
    }
    // Metrics that no sample reported are dropped, so the list can be empty.
    if (points.isEmpty()) null
    else {
        val y = envYDomain(metric, points.map { it.value })
        EnvSeries(metric, points, y.first, y.second, metric.unitIn(temperatureUnit))
    }
}

/** Mildly padded Y domain for [metric] over [values], clamped to the metric's physical bounds. */
fun envYDomain(metric: EnvMetric, values: List<Float>): Pair<Float, Float> {
    // Empty input gets a fixed 0..1 range, since minOf would throw on an empty list.
    if (values.isEmpty()) return 0f to 1f
    val rawMin = values.minOf { it }
    val rawMax = values.maxOf { it }
    val span = rawMax - rawMin
    // A flat series is padded by 2% of its size, but by at least 1. For example, all values at 20
    // give 19..21, while values from 10 to 30 give a pad of 2 and 8..32.
    val pad = if (span < 0.001f) max(1f, abs(rawMin) * 0.02f) else span * 0.10f
    var lo = rawMin - pad
    var hi = rawMax + pad
    when (metric) {
        EnvMetric.TEMPERATURE, EnvMetric.PRESSURE -> Unit
        EnvMetric.HUMIDITY -> { lo = lo.coerceIn(0f, 100f); hi = hi.coerceIn(0f, 100f) }
        EnvMetric.IAQ, EnvMetric.WIND, EnvMetric.RAIN -> lo = lo.coerceAtLeast(0f)
    }
    // Keeps hi above lo after clamping. For example, wind values all at -5 give lo clamped to 0
    // and hi of -4, so hi becomes 1.
    if (hi <= lo) hi = lo + 1f
    return lo to hi
}
