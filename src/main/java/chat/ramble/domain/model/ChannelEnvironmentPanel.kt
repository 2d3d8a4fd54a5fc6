/*
 * The environment panel at the top of a channel: one high/low bar per local day and metric over
 * the last days that have samples, plus how many nodes reported and when the newest reading came.
 */
package chat.ramble.domain.model

import chat.ramble.util.startOfLocalDayMs

/** Days shown at most, today included. */
const val ENV_PANEL_DAYS = 7

/** Shown while no sample is charted; callers replace it with a reason that fits the channel. */
const val ENV_PANEL_EMPTY_NOTE = "No telemetry has arrived on this channel."

data class ChannelEnvironmentPanel(
    /** Local day starts, oldest first; bars of every series are indexed the same way. */
    val days: List<Long>,
    val series: List<EnvChannelSeries>,
    val contributingContactCount: Int,
    val newestMs: Long?,
    val emptyNote: String = ENV_PANEL_EMPTY_NOTE,
    /** The newest shown sample's readings, in their stored units. */
    val latest: EnvironmentReading? = null,
) {
    val isEmpty: Boolean get() = series.isEmpty()
}

/**
 * Temperature ramp position for [celsius]: -10 °C and below is 0, 40 °C and above is 1, so the
 * tier thresholds 0, 10, 20 and 30 °C fall on the ramp's inner stops.
 */
fun temperatureRampPosition(celsius: Float): Float = ((celsius + 10f) / 50f).coerceIn(0f, 1f)

/**
 * Builds the panel from [samples]: the days run from the oldest sampled day within the last
 * [ENV_PANEL_DAYS] days through the newest one, and each metric with a value gets one bar per day
 * (null where that day has none), in [temperatureUnit] for display.
 */
fun channelEnvironmentPanel(
    samples: List<EnvironmentMetricsSample>,
    temperatureUnit: TemperatureUnit = TemperatureUnit.DEFAULT,
    dayStart: (Long) -> Long = ::startOfLocalDayMs,
): ChannelEnvironmentPanel {
    if (samples.isEmpty()) return ChannelEnvironmentPanel(emptyList(), emptyList(), 0, null)
    val byDay = samples.groupBy { dayStart(it.timestampMs) }
    val days = byDay.keys.sorted().takeLast(ENV_PANEL_DAYS)
    val shown = days.flatMap { byDay.getValue(it) }.sortedBy { it.timestampMs }
    val series = EnvMetric.entries.mapNotNull { metric ->
        val bars = days.map { day ->
            val values = byDay.getValue(day).mapNotNull { it.valueFor(metric) }
            if (values.isEmpty()) {
                null
            } else {
                val low = values.min()
                val high = values.max()
                EnvDayBar(
                    dayStartMs = day,
                    low = metric.displayValue(low, temperatureUnit),
                    high = metric.displayValue(high, temperatureUnit),
                    sampleCount = values.size,
                    lowRamp = if (metric == EnvMetric.TEMPERATURE) temperatureRampPosition(low) else null,
                    highRamp = if (metric == EnvMetric.TEMPERATURE) temperatureRampPosition(high) else null,
                )
            }
        }
        val present = bars.filterNotNull()
        if (present.isEmpty()) return@mapNotNull null
        val latest = shown.lastOrNull { it.valueFor(metric) != null }?.let {
            EnvSeriesPoint(it.timestampMs, metric.displayValue(it.valueFor(metric)!!, temperatureUnit))
        }
        val y = envYDomain(metric, present.flatMap { listOf(it.low, it.high) })
        EnvChannelSeries(metric, bars, latest, y.first, y.second, metric.unitIn(temperatureUnit))
    }
    return ChannelEnvironmentPanel(
        days = days,
        series = series,
        contributingContactCount = shown.map { it.contactId }.distinct().size,
        newestMs = shown.lastOrNull()?.timestampMs,
        latest = shown.lastOrNull()?.let {
            EnvironmentReading(it.timestampMs, it.temperature, it.relativeHumidity, it.barometricPressure, it.iaq, it.windSpeed, it.rain24h)
        },
    )
}
