/*
 * Rounds each coordinate to an E7 integer and counts its trailing zero bits to decide the cell
 * size. MIN_LOW_BIT is the only fixed threshold.
 */
package chat.ramble.domain.model

import kotlin.math.roundToLong

/**
 * Estimates the grid cell a Meshtastic node's reduced-precision position is snapped to, from the
 * trailing zero bits shared by both E7 coordinate integers. Fewer than [MIN_LOW_BIT] shared zero
 * bits are treated as an ordinary, unmasked position.
 */
object PositionPrecision {
    private const val MIN_LOW_BIT = 8

    /** Returns the cell half-edge in degrees, or 0 when the coordinates are not a masked cell. */
    fun meshtasticCellHalfDegrees(latitude: Double, longitude: Double): Double {
        val latE7 = (latitude * 1e7).roundToLong().toInt()
        val lonE7 = (longitude * 1e7).roundToLong().toInt()
        // A zero coordinate has 32 trailing zeros, so it is rejected up front.
        if (latE7 == 0 || lonE7 == 0) return 0.0
        val latBits = Integer.numberOfTrailingZeros(latE7)
        val lonBits = Integer.numberOfTrailingZeros(lonE7)
        // Both coordinates must share the same count, and it must lie between 8 and 30.
        if (latBits != lonBits || latBits < MIN_LOW_BIT || latBits > 30) return 0.0
        // For example, 10 shared zero bits give 1024 / 1e7 = 0.0001024 degrees.
        return (1L shl latBits) / 1e7
    }
}
