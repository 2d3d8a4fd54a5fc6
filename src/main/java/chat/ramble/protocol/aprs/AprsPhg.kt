/*
 * Parses a PHG extension string into watts, feet, gain and directivity, and derives a rough range
 * and a display summary from those values. parse is the only decoder, and the computed properties
 * read the stored fields on every access.
 */
package chat.ramble.protocol.aprs

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * A station's published coverage: the PHG (power, height, gain,
 * directivity) data extension.
 */
data class AprsPhg(
    /** Transmit power, watts. */
    val powerWatts: Int,
    /** Antenna height, feet. */
    val heightFeet: Int,
    /** Antenna gain, dB. */
    val gainDb: Int,
    /** The aim of a directional antenna, compass degrees, when stated. */
    val directivityDegrees: Int?,
) {
    /**
     * Estimated range in miles from power, height and gain; an estimate,
     * not a measurement.
     */
    val rangeMiles: Double
        get() = sqrt(heightFeet * 2.0 * sqrt(powerWatts / 10.0 * 10.0.pow(gainDb / 10.0) / 2.0))

    /** What the report says, not what a launch will achieve. */
    val summary: String
        get() = buildList {
            // For PHG5132 the summary reads "25 W · 20 ft · 3 dBi · 90° · ~8 mi", because
            // sqrt(20·2·sqrt(2.5·10^0.3/2)) ≈ 7.95 rounds to 8.
            add("$powerWatts W")
            add("$heightFeet ft")
            add("$gainDb dBi")
            add(directivityDegrees?.let { "$it°" } ?: "omni")
            add("~${rangeMiles.roundToInt()} mi")
        }.joinToString(" · ")

    companion object {
        // PHG<power><height><gain><directivity>: power is the digit squared in
        // watts, height is 10·2^digit feet, directivity 1–8 is in 45° steps.
        private val PATTERN = Regex("""^PHG([0-9])([0-9])([0-9])([0-9])$""")

        fun parse(raw: String?): AprsPhg? {
            // A null input, or anything other than the four-digit code after trimming, gives null.
            val match = PATTERN.matchEntire(raw?.trim() ?: return null) ?: return null
            val (pow, hgt, gain, dir) = match.destructured.toList().map { it.toInt() }
            // A directivity digit of 0 or 9 leaves directivityDegrees null, which the summary
            // shows as omni.
            return AprsPhg(
                powerWatts = pow * pow,
                heightFeet = (10 * 2.0.pow(hgt)).toInt(),
                gainDb = gain,
                directivityDegrees = if (dir in 1..8) dir * 45 else null,
            )
        }
    }
}
