package chat.ramble.viewmodel

/**
 * A rectangular map viewport, identified by the coordinate of its center
 * and how much latitude / longitude it spans.
 */
data class MapViewport(
    val centerLat: Double,
    val centerLon: Double,
    val latSpan: Double,
    val lonSpan: Double
)
