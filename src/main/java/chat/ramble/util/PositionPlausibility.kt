/*
 * Validates coordinates and measures the distance between them. The isPlausible checks cover three
 * scaled forms, and the haversine distance has an e7 wrapper that rescales integers to degrees
 * first.
 */
package chat.ramble.util

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Coordinate validity checks for positions in decimal degrees, deg×1e6 and deg×1e7 forms.
 *
 * - **Range:** `|lat| ≤ 90`, `|lon| ≤ 180`.
 * - **(lat=0, lon=0)** is rejected as an unset fix.
 */
object PositionPlausibility {
  private const val EARTH_RADIUS_M = 6_371_000.0

  /** Decimal degrees; rejects NaN, (0, 0) and out-of-range values. */
  fun isPlausibleDeg(lat: Double, lon: Double): Boolean {
    // NaN must be tested first: every comparison with NaN is false, so the range checks below
    // would let it through.
    if (lat.isNaN() || lon.isNaN()) return false
    if (lat == 0.0 && lon == 0.0) return false
    if (lat < -90.0 || lat > 90.0) return false
    if (lon < -180.0 || lon > 180.0) return false
    return true
  }

  /** Great-circle distance in metres between two decimal-degree points. */
  fun haversineMeters(lat1Deg: Double, lon1Deg: Double, lat2Deg: Double, lon2Deg: Double): Double {
    val lat1 = lat1Deg * PI / 180.0
    val lat2 = lat2Deg * PI / 180.0
    val dLat = (lat2 - lat1) / 2.0
    val dLon = (lon2Deg - lon1Deg) * PI / 180.0 / 2.0
    // a is the haversine term sin²(Δlat/2) + cos lat1 · cos lat2 · sin²(Δlon/2); dLat and dLon
    // already hold the halved differences in radians.
    val a = sin(dLat).let { it * it } + cos(lat1) * cos(lat2) * sin(dLon).let { it * it }
    // c is the central angle in radians; multiplying it by the mean Earth radius gives the arc
    // length.
    val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
    return EARTH_RADIUS_M * c
  }

  /** [haversineMeters] taking e7 (deg×1e7) inputs. */
  fun haversineMetersE7(latE7a: Int, lonE7a: Int, latE7b: Int, lonE7b: Int): Double =
    haversineMeters(latE7a * 1e-7, lonE7a * 1e-7, latE7b * 1e-7, lonE7b * 1e-7)

  /** deg×1e6 integer form; rejects (0, 0) and out-of-range values. */
  fun isPlausibleE6(latE6: Int, lonE6: Int): Boolean {
    // Only the exact pair (0, 0) is rejected; a point that lies only on the equator or only on the
    // prime meridian passes.
    if (latE6 == 0 && lonE6 == 0) return false
    return latE6 in -90_000_000..90_000_000 && lonE6 in -180_000_000..180_000_000
  }

  /** deg×1e7 integer form — same rules and ranges as [isPlausibleE6] ×10. */
  fun isPlausibleE7(latE7: Int, lonE7: Int): Boolean {
    if (latE7 == 0 && lonE7 == 0) return false
    // ±1.8e9 still fits in an Int, whose maximum is about 2.147e9, so every valid e7 longitude can
    // be represented.
    return latE7 in -900_000_000..900_000_000 &&
      lonE7 in -1_800_000_000..1_800_000_000
  }
}
