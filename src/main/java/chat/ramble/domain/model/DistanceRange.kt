/*
 * Works out the distance between two self-reported positions, with a lower and upper bound set by
 * each position's cell half-size. The center value is the haversine distance. The corner bounds
 * are computed in a flat local frame and then scaled so they agree with the haversine center. plus
 * adds ranges field by field, so totals over several legs keep their bounds.
 */
package chat.ramble.domain.model

import chat.ramble.util.PositionPlausibility
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max

/**
 * A distance between two self-reported positions, with its uncertainty.
 *
 * [meters] is the haversine distance between the two reported centers.
 * [minMeters]/[maxMeters] is the range the true positions could span given the
 * cell size of each position: the closest corner pair to the farthest one.
 */
data class DistanceRange(val meters: Double, val minMeters: Double, val maxMeters: Double) {
    /** The range is wider than [TOLERANCE] of the estimate. */
    val isUncertain: Boolean get() = maxMeters - minMeters > meters * TOLERANCE

    /**
     * The sum's min and max are the sums of each leg's min and max, so the bounds stay
     * conservative across a whole path.
     */
    operator fun plus(other: DistanceRange) = DistanceRange(
        meters = meters + other.meters,
        minMeters = minMeters + other.minMeters,
        maxMeters = maxMeters + other.maxMeters,
    )

    companion object {
        /** Relative width above which a range counts as uncertain. */
        const val TOLERANCE = 0.10

        private const val METERS_PER_DEGREE = 111_320.0

        fun between(a: GeoPosition, b: GeoPosition): DistanceRange {
            val center = PositionPlausibility.haversineMeters(
                a.latitude, a.longitude, b.latitude, b.longitude,
            )
            val uncertaintyDegrees = a.cellHalfDegrees + b.cellHalfDegrees
            // When both positions are exact, with zero half-sizes, the range collapses to a single
            // point.
            if (uncertaintyDegrees <= 0.0) {
                return DistanceRange(center, center, center)
            }
            // Local equirectangular frame around the midpoint latitude.
            val midLat = (a.latitude + b.latitude) / 2
            // A degree of longitude shrinks with the cosine of latitude: at 60° it is about 55,660
            // m.
            val metersPerDegLon = METERS_PER_DEGREE * cos(midLat * PI / 180.0)
            val deltaX = abs(a.longitude - b.longitude).let { if (it > 180.0) 360.0 - it else it } *
                metersPerDegLon // east-west
            val deltaY = abs(a.latitude - b.latitude) * METERS_PER_DEGREE // north-south
            // Scale the flat-frame corner distances by the haversine center distance
            // over the flat-frame center distance.
            val centralHypot = hypot(deltaX, deltaY)
            // Guard against division by zero.
            val scale = if (centralHypot > 0.0) center / centralHypot else 1.0
            // Max: the cells' corners pulled farthest apart. Min: closest corner pair.
            val eastWest = uncertaintyDegrees * metersPerDegLon
            val northSouth = uncertaintyDegrees * METERS_PER_DEGREE
            // Each axis is clamped at zero when the cells overlap along it. Example at the
            // equator: uncertaintyDegrees 0.01 gives about 1,113 m per axis; with deltaX 5,000 and
            // deltaY 0, min is about 3,887 m and max is hypot(6,113, 1,113), about 6,214 m.
            val min = scale * hypot(max(0.0, deltaX - eastWest), max(0.0, deltaY - northSouth))
            val max = scale * hypot(deltaX + eastWest, deltaY + northSouth)
            return DistanceRange(center, min, max)
        }
    }
}
