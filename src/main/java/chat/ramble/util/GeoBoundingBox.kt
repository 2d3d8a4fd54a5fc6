/*
 * Holds a latitude/longitude rectangle and recomputes its midpoint and extents from the four
 * limits on every read.
 */
package chat.ramble.util

/**
 * Rectangular area bounded by latitude / longitude limits.
 */
data class GeoBoundingBox(
    val minLat: Double,
    val maxLat: Double,
    val minLon: Double,
    val maxLon: Double,
) {
    val centerLat: Double get() = (minLat + maxLat) / 2.0
    val centerLon: Double get() = (minLon + maxLon) / 2.0
    val latSpan: Double get() = maxLat - minLat
    val lonSpan: Double get() = maxLon - minLon
}
