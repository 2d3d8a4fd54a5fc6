/*
 * Bundles one metric's daily bars, latest point and y-axis bounds, with label and decimals taken
 * from the metric.
 */
package chat.ramble.domain.model

data class EnvChannelSeries(
    val metric: EnvMetric,
    val bars: List<EnvDayBar?>,
    val latest: EnvSeriesPoint?,
    val yMin: Float,
    val yMax: Float,
    val unit: String,
) {
    val label: String get() = metric.label
    val decimals: Int get() = metric.decimals
}
