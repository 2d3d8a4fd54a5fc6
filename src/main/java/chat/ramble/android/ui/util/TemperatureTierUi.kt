/*
 * Turns temperature tiers and environment readings into icons, tints, ramp colors and formatted
 * text. Tier tints repeat the freezing, cold, warm and hot ramp stops. MILD is the exception: it
 * follows the surrounding content color instead of the ramp's gray. The temperature and
 * compact-label formatters both funnel into one shared formatter, so precision and unit handling
 * stay consistent.
 */
package chat.ramble.android.ui.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeviceThermostat
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector

import chat.ramble.domain.model.EnvMetric
import chat.ramble.domain.model.EnvironmentReading
import chat.ramble.domain.model.TemperatureTier
import chat.ramble.domain.model.TemperatureUnit

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Thermometer glyph, the same for every tier; [tint] carries the warmth.
 */
fun TemperatureTier.icon(): ImageVector = Icons.Default.DeviceThermostat

/**
 * Color used to tint the thermometer icon. Fixed colors for every tier except the mild
 * one, which uses `LocalContentColor`.
 */
@Composable
fun TemperatureTier.tint(): Color = when (this) {
    // These hex values equal ramp stops 0, 1, 3 and 4 in temperatureRampColor, so changing one
    // alone makes tiles and ramps disagree.
    TemperatureTier.FREEZING -> Color(0xFF4DD0E1)
    TemperatureTier.COLD -> Color(0xFF5C9CE6)
    TemperatureTier.MILD -> LocalContentColor.current
    TemperatureTier.WARM -> Color(0xFFE8A33D)
    TemperatureTier.HOT -> Color(0xFFE0674A)
}

/**
 * Continuous temperature ramp across fixed color stops. Input clamps to `[0, 1]` and is
 * linearly interpolated between the two neighboring stops.
 */
fun temperatureRampColor(position: Float): Color {
    val stops = listOf(
        Color(0xFF4DD0E1), // freezing
        Color(0xFF5C9CE6), // cold
        Color(0xFFA9B4C2), // mild
        Color(0xFFE8A33D), // warm
        Color(0xFFE0674A), // hot
        Color(0xFFC0392B), // very hot
    )
    // Worked example with six stops: position 0.5 gives scaled 2.5. That yields lo 2 and a
    // fraction of 0.5, halfway between mild and warm.
    val scaled = position.coerceIn(0f, 1f) * (stops.size - 1)
    // At position 1, scaled is 5. The cap lowers lo to 4, so lo + 1 stays in bounds and the
    // fraction 1 lands exactly on the last stop.
    val lo = scaled.toInt().coerceAtMost(stops.size - 2)
    return lerp(stops[lo], stops[lo + 1], scaled - lo)
}

/**
 * Channel-row glyph and tint derived from [reading] — the tile-side counterpart to
 * [TemperatureTier.icon]/[TemperatureTier.tint]. Falls back to a neutral thermometer tinted
 * by the surrounding content color when there is no temperature tier.
 */
fun telemetryChannelIcon(reading: EnvironmentReading?): ImageVector =
    reading?.temperatureTier?.icon() ?: Icons.Default.DeviceThermostat

/**
 * This must run in composition because the MILD tier and a missing reading both read
 * LocalContentColor.
 */
@Composable
fun telemetryChannelTint(reading: EnvironmentReading?): Color =
    reading?.temperatureTier?.tint() ?: LocalContentColor.current

/**
 * Formats [value] with [decimals] decimal places followed by [unit].
 */
fun formatEnvReading(value: Float, decimals: Int, unit: String): String =
    "%.${decimals}f".format(value) + unit

/**
 * Temperature in [unit], using the temperature metric's precision and unit suffix.
 */
fun formatTemperature(celsius: Float, unit: TemperatureUnit): String =
    formatEnvReading(EnvMetric.TEMPERATURE.displayValue(celsius, unit), EnvMetric.TEMPERATURE.decimals, EnvMetric.TEMPERATURE.unitIn(unit))

/**
 * Compact per-metric summary joined with " · " using each metric's own unit and precision.
 * Null when there are no readings.
 */
fun EnvironmentReading.compactLabel(unit: TemperatureUnit): String? {
    // Each reading entry already carries its value, decimals and unit for the requested
    // temperature unit. String.format uses the default locale, so the decimal separator can differ
    // by device.
    val parts = readings(unit).map { formatEnvReading(it.value, it.decimals, it.unit) }
    // An empty result gives null rather than an empty string, so callers can drop the label
    // entirely.
    return if (parts.isEmpty()) null else parts.joinToString(" · ")
}
