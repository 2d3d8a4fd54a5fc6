/*
 * Turns an ordered list of optional positions into per-leg and total distances, in two parallel
 * forms: DistanceRange values and plain meters from PositionPlausibility.haversineMeters. The
 * total functions build the leg list first and then reject it whole if any leg is null. A single
 * missing fix anywhere therefore yields null rather than a partial sum.
 */
package chat.ramble.util

import chat.ramble.domain.model.DistanceRange
import chat.ramble.domain.model.GeoPosition

/**
 * Pure derivation helpers over a hop's `positions` list → per-link and
 * end-to-end distances.
 *
 * Geometry-only: a null/missing GPS fix on any leg nulls the whole
 * result rather than estimating around it — drawing/summing across an
 * unknown leg would lie about the distance.
 */
object HopDistance {

    /**
     * One nullable accuracy-annotated leg distance per adjacent pair.
     * `legs.size == positions.size - 1`; empty for 0 or 1 positions.
     * Null entries flag a leg with a missing fix.
     */
    fun legRanges(positions: List<GeoPosition?>): List<DistanceRange?> =
        positions.zipWithNext().map { (a, b) ->
            if (a != null && b != null) DistanceRange.between(a, b) else null
        }

    /**
     * Interval end-to-end distance, the sum of the per-leg ranges.
     * Null if fewer than two points, or ANY leg is missing a fix.
     */
    fun totalRange(positions: List<GeoPosition?>): DistanceRange? {
        // This also guards the empty and single-point cases, where zipWithNext returns no legs.
        if (positions.size < 2) return null
        val legs = legRanges(positions)
        // For example, [A, null, C] gives legs [null, null], so the total is null even though A
        // and C are known.
        if (legs.any { it == null }) return null
        // reduce never sees an empty list here, because two or more positions always produce at
        // least one leg.
        return legs.filterNotNull().reduce { acc, leg -> acc + leg }
    }

    /**
     * Straight line through each position in order. Null if fewer than
     * two points, or ANY leg is missing a fix.
     */
    fun totalMeters(positions: List<GeoPosition?>): Double? {
        if (positions.size < 2) return null
        val legs = legsMeters(positions)
        if (legs.any { it == null }) return null
        // Three fixes give two legs, for example 120.0 + 80.0 = 200.0 meters.
        return legs.filterNotNull().sum()
    }

    /**
     * One nullable distance per adjacent pair. `legs.size == positions.size - 1`;
     * empty for 0 or 1 positions.
     */
    fun legsMeters(positions: List<GeoPosition?>): List<Double?> =
        positions.zipWithNext().map { (a, b) ->
            if (a != null && b != null) {
                PositionPlausibility.haversineMeters(a.latitude, a.longitude, b.latitude, b.longitude)
            } else {
                null
            }
        }
}
