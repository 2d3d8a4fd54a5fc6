/*
 * Judges whether a relay could have been heard directly, from the distance between our position
 * and the relay's last known one and the signal strength of the packet.
 */
package chat.ramble.util

object RelayGeoPlausibility {
    /** Positions older than this say nothing about where a node is now. */
    const val MAX_POSITION_AGE_MS = 24L * 60 * 60 * 1000

    /** Beyond this no direct LoRa link is expected, whatever the signal. */
    const val MAX_DIRECT_KM = 300.0

    /** A signal at least this strong comes from a nearby node. */
    const val STRONG_RSSI_DBM = -90

    /** How far a strong signal may plausibly travel. */
    const val MAX_STRONG_KM = 50.0

    /**
     * Distance in km between our position and the relay's, or null when either is missing or
     * invalid, or the relay's fix is older than [MAX_POSITION_AGE_MS]. Our own position with no
     * time is a fixed one and counts as fresh.
     */
    fun distanceKmIfFresh(
        selfLat: Double,
        selfLon: Double,
        selfUpdatedMs: Long?,
        lat: Double?,
        lon: Double?,
        updatedMs: Long?,
        nowMs: Long,
    ): Double? {
        if (lat == null || lon == null || updatedMs == null) return null
        if (nowMs - updatedMs > MAX_POSITION_AGE_MS) return null
        if (selfUpdatedMs != null && nowMs - selfUpdatedMs > MAX_POSITION_AGE_MS) return null
        if (!PositionPlausibility.isPlausibleDeg(selfLat, selfLon) || !PositionPlausibility.isPlausibleDeg(lat, lon)) {
            return null
        }
        return PositionPlausibility.haversineMeters(selfLat, selfLon, lat, lon) / 1000.0
    }

    /** True when a relay [distKm] away cannot have been heard directly at [rssi]. */
    fun isImplausible(distKm: Double, rssi: Int?): Boolean {
        if (distKm > MAX_DIRECT_KM) return true
        return rssi != null && rssi >= STRONG_RSSI_DBM && distKm > MAX_STRONG_KM
    }
}
