/*
 * Computes a bounding box that ignores stray fixes. trimmedBoundingBox finds the median and the
 * median absolute deviation (MAD) on each axis and keeps the positions close to the median. It
 * then hands the survivors to boundingBox.
 */
package chat.ramble.util

import chat.ramble.domain.model.GeoPosition
import kotlin.math.abs

/**
 * Robust geographic bounds — excludes outlier fixes so a single bad position does not
 * widen the bounds far beyond the other positions.
 */
object PositionBounds {
  private const val DEFAULT_MAD_K = 10.0
  private const val MIN_SCALE_DEG = 1e-4 // ~10 m floor when fixes are nearly identical

  /**
   * Bounds of [core] positions: those within [madK] × MAD of the median on both axes after rejecting
   * gross outliers. Falls back to raw bounds when there are too few samples.
   */
  fun trimmedBoundingBox(
    positions: List<GeoPosition>,
    madK: Double = DEFAULT_MAD_K,
  ): GeoBoundingBox? {
    if (positions.isEmpty()) return null
    // With fewer than four fixes the median and MAD say too little to judge outliers, so every fix
    // is kept.
    if (positions.size < 4) {
      return boundingBox(positions)
    }

    val lats = positions.map { it.latitude }
    val lons = positions.map { it.longitude }
    val latMed = median(lats)
    val lonMed = median(lons)
    // The floor stops MAD from being 0 when most fixes share a coordinate; a MAD of 0 would drop
    // every fix that differs at all.
    val latMad = median(lats.map { abs(it - latMed) }).coerceAtLeast(MIN_SCALE_DEG)
    val lonMad = median(lons.map { abs(it - lonMed) }).coerceAtLeast(MIN_SCALE_DEG)

    // Example: latitudes 1, 2, 3, 4, 100 give median 3 and deviations 0, 1, 1, 2, 97, so MAD is 1.
    // With madK 10, only the fix at 100 lies more than 10 away and is dropped.
    val core =
      positions.filter {
        abs(it.latitude - latMed) <= madK * latMad &&
          abs(it.longitude - lonMed) <= madK * lonMad
      }
    // If no fix passes both tests, all positions are used, so a non-empty input always yields a
    // box.
    return boundingBox(core.ifEmpty { positions })
  }

  private fun boundingBox(positions: List<GeoPosition>): GeoBoundingBox? {
    if (positions.isEmpty()) return null
    var minLat = positions[0].latitude
    var maxLat = positions[0].latitude
    var minLon = positions[0].longitude
    var maxLon = positions[0].longitude
    for (p in positions) {
      if (p.latitude < minLat) minLat = p.latitude
      if (p.latitude > maxLat) maxLat = p.latitude
      if (p.longitude < minLon) minLon = p.longitude
      if (p.longitude > maxLon) maxLon = p.longitude
    }
    return GeoBoundingBox(minLat, maxLat, minLon, maxLon)
  }

  private fun median(values: List<Double>): Double {
    if (values.isEmpty()) return 0.0
    val sorted = values.sorted()
    val mid = sorted.size / 2
    // Even counts average the two middle values.
    return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
  }
}
