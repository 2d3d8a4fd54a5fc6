/*
 * Sorts a Celsius reading into one of five tiers by checking rising upper bounds in order.
 */
package chat.ramble.domain.model

enum class TemperatureTier {
    FREEZING, COLD, MILD, WARM, HOT;

    companion object {
        // Thresholds in °C.
        fun of(celsius: Float): TemperatureTier = when {
            // Each bound is exclusive, so exactly 10f falls through to MILD rather than COLD.
            celsius < 0f -> FREEZING
            celsius < 10f -> COLD
            celsius < 20f -> MILD
            celsius < 30f -> WARM
            else -> HOT
        }
    }
}
