/*
 * Holds the environment fields a node last reported and turns them into display rows. readings
 * walks the metrics in enum order, reads the matching field, and converts each present value to
 * the metric's display value and unit. isEmpty and temperatureTier are worked out again on each
 * access, not stored.
 */
package chat.ramble.domain.model

/**
 * One node's environment reading: whichever of the measured fields the node actually reported
 * (null = not reported), plus the timestamp of the reading.
 */
data class EnvironmentReading(
    /** Timestamp of the reading (epoch ms). */
    val timestampMs: Long,
    /** Air temperature, or null when the node didn't report it. */
    val temperature: Float? = null,
    /** Relative humidity, or null when the node didn't report it. */
    val relativeHumidity: Float? = null,
    /** Barometric pressure, or null when the node didn't report it. */
    val barometricPressure: Float? = null,
    /** Indoor-air-quality index, or null when the node didn't report it. */
    val iaq: Int? = null,
    /** Wind speed, or null when the node didn't report it. */
    val windSpeed: Float? = null,
    /** Trailing 24-hour rainfall, or null when the node didn't report it. */
    val rain24h: Float? = null,
) {
    /** The measured readings this node reported, as ordered rows; absent ones omitted. Values are
     *  converted for display in [temperatureUnit]. */
    fun readings(temperatureUnit: TemperatureUnit = TemperatureUnit.DEFAULT): List<EnvReadingValue> =
        EnvMetric.entries.mapNotNull { metric ->
            val value = when (metric) {
                // This matches valueFor on samples, so a new EnvMetric entry needs a branch in
                // both places. This exhaustive when fails to compile until it gets one.
                EnvMetric.TEMPERATURE -> temperature
                EnvMetric.HUMIDITY -> relativeHumidity
                EnvMetric.PRESSURE -> barometricPressure
                EnvMetric.IAQ -> iaq?.toFloat()
                EnvMetric.WIND -> windSpeed
                EnvMetric.RAIN -> rain24h
            }
            // Null fields give null and mapNotNull drops them, so rows keep EnvMetric order with
            // the gaps removed. IAQ is turned from Int to Float first.
            value?.let {
                EnvReadingValue(metric, metric.displayValue(it, temperatureUnit), metric.unitIn(temperatureUnit))
            }
        }

    /** True when the node reported nothing measured. */
    val isEmpty: Boolean get() = readings().isEmpty()

    /** Temperature severity tier, or null when there's no temperature. */
    val temperatureTier: TemperatureTier? get() = temperature?.let { TemperatureTier.of(it) }
}
