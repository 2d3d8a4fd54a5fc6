/*
 * Holds one position fix as integer latitude and longitude, with optional altitude.
 */
package chat.ramble.connection

data class GeoFix(
    val latitudeE7: Int,
    val longitudeE7: Int,
    val altitudeMeters: Int? = null,
)
