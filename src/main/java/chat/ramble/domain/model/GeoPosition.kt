/*
 * A latitude and longitude plus a grid-cell half size; the two-argument constructor sets that size
 * to 0, an exact position.
 */
package chat.ramble.domain.model

/** A geographic position in degrees. */
data class GeoPosition(
    val latitude: Double,
    val longitude: Double,
    /** Half-size in degrees of the position's grid cell (0 = exact). */
    val cellHalfDegrees: Double,
) {
    constructor(latitude: Double, longitude: Double) : this(latitude, longitude, 0.0)
}
