/*
 * Holds the reduced-precision explanation text and extension functions that write distances as
 * exact values or as ranges.
 */

package chat.ramble.domain.model

const val POSITION_PRECISION_NOTE =
    "This node shares its position with reduced precision. Its actual position is anywhere " +
        "within the box. Nodes can advertise any position they desire, so it may be fictitious."

/** "1.2 km" for a known distance; "< 1 km" or "5–10 km" when only a range is known. */
fun DistanceUnit.formatRange(range: DistanceRange): String = when {
    !range.isUncertain -> format(range.meters)
    // An uncertain range with a minimum at or below zero shows only its upper bound. Otherwise the
    // unit is written once, after the maximum.
    range.minMeters <= 0.0 -> "< ${format(range.maxMeters)}"
    else -> "${formatNumber(range.minMeters)}–${format(range.maxMeters)}"
}

/**
 * Measures the two positions with DistanceRange.between, then formats the result.
 */
fun DistanceUnit.formatBetween(a: GeoPosition, b: GeoPosition): String =
    formatRange(DistanceRange.between(a, b))
