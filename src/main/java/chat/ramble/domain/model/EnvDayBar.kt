/*
 * One day's low and high values with their sample count; both ramp values default to null.
 */
package chat.ramble.domain.model

data class EnvDayBar(
    val dayStartMs: Long,
    val low: Float,
    val high: Float,
    val sampleCount: Int,
    val lowRamp: Float? = null,
    val highRamp: Float? = null
)
