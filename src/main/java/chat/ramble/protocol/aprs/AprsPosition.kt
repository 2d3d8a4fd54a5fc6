/*
 * Holds one decoded APRS position with optional course, speed and altitude, and turns its
 * ambiguity level into a cell size by looking it up in a shared list. An ambiguity outside 0–4
 * makes cellMinutes throw IndexOutOfBoundsException.
 */
package chat.ramble.protocol.aprs

/**
 * A parsed APRS position report. Latitude/longitude are decimal degrees (north/east positive).
 * [ambiguity] is 0–4, the level of reduced precision in the lat/lng coordinates.
 */
data class AprsPosition(
    val latitude: Double,
    val longitude: Double,
    val ambiguity: Int,
    val symbol: AprsSymbol,
    /** Course in degrees, or null if unknown. */
    val courseDeg: Int? = null,
    /** Speed in knots, or null if unknown. */
    val speedKnots: Double? = null,
    /** Altitude in meters, or null if unknown. */
    val altitudeM: Double? = null,
) {
    /** Size of the position-ambiguity cell in minutes for the current [ambiguity] level. */
    val cellMinutes: Double get() = CELL_MINUTES[ambiguity]

    /**
     * MAX_AMBIGUITY equals the last index of CELL_MINUTES. Each level widens the cell tenfold
     * except the last, which is 60 minutes, or one degree. For example, ambiguity 2 gives
     * cellMinutes 1.0, so the position is known only to the whole minute.
     */
    companion object {
        /** Maximum ambiguity level. */
        const val MAX_AMBIGUITY = 4

        // Cell size in minutes, indexed by ambiguity level 0–4.
        val CELL_MINUTES = listOf(0.01, 0.1, 1.0, 10.0, 60.0)
    }
}
