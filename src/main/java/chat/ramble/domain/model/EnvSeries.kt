/*
 * Holds one metric's chart points with fixed y-axis bounds and a display unit. Label and decimals
 * come from the metric.
 */
package chat.ramble.domain.model

/**
 * A chartable time-series for one metric. [latest] is the last entry of [points].
 */
data class EnvSeries(
    val metric: EnvMetric,
    val points: List<EnvSeriesPoint>,
    /** Fixed y-axis floor. */
    val yMin: Float,
    /** Fixed y-axis ceiling. */
    val yMax: Float,
    /**
     * The unit symbol the values in [points] are shown in. Passed explicitly,
     * as in [EnvReadingValue].
     */
    val unit: String
) {
    /**
     * Null when points is empty. Points are not sorted here, so this is the last entry in list
     * order.
     */
    val latest: EnvSeriesPoint? get() = points.lastOrNull()
    val label: String get() = metric.label
    val decimals: Int get() = metric.decimals
}
