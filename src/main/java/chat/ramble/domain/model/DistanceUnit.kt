/*
 * Converts meters into display text in kilometers or miles, and maps a persisted string back to
 * its unit.
 */
package chat.ramble.domain.model

import kotlin.math.roundToInt

/** How link distances are shown. */
enum class DistanceUnit(
    val symbol: String,
    val label: String,
    /** Persisted value for this unit. */
    val storageValue: String,
    private val metersPerUnit: Double,
) {
    KILOMETERS("km", "Kilometers", "km", 1_000.0),
    MILES("mi", "Miles", "mi", 1_609.344);

    /** Bare number in this unit, one decimal when < 10 (2.8), whole above (19). */
    fun formatNumber(meters: Double): String {
        val value = meters / metersPerUnit
        return if (value < 10.0) {
            // The value is rounded to tenths as an integer before the digits are split, so 9.96
            // becomes 100 and prints "10.0".
            val scaled = (value * 10).roundToInt()
            "${scaled / 10}.${scaled % 10}"
        } else {
            value.roundToInt().toString()
        }
    }

    /** Number plus unit symbol, e.g. "2.8 km". */
    fun format(meters: Double): String = "${formatNumber(meters)} $symbol"

    companion object {
        val DEFAULT = KILOMETERS

        /**
         * A null or unknown stored value falls back to DEFAULT.
         */
        fun parse(stored: String?): DistanceUnit =
            entries.firstOrNull { it.storageValue == stored } ?: DEFAULT
    }
}
