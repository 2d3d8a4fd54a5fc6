/*
 * Pairs one metric with a current value and the unit to show beside it. Label and decimals are
 * read from the metric rather than stored.
 */
package chat.ramble.domain.model

/** A single current reading of one metric. */
data class EnvReadingValue(
    val metric: EnvMetric,
    val value: Float,
    /**
     * The unit symbol to show beside [value]. Passed explicitly rather than
     * derived from [metric] since temperature's unit depends on the chosen
     * temperature unit - see [EnvMetric.unitIn].
     */
    val unit: String
) {
    val label: String get() = metric.label
    val decimals: Int get() = metric.decimals
}
