/*
 * Draws filled triangles spaced along a map polyline, each shifted sideways from its segment and
 * pointing along the segment. Each draw projects consecutive GeoPoints to pixels and offsets each
 * segment perpendicular to itself. It then clips the segment against the view padded by a margin
 * and appends triangles one altitude plus gapPx apart into one reused Path, which is drawn once
 * with the shared Paint. Setting dimmed changes only the paint alpha, which the next draw picks
 * up.
 */
package chat.ramble.android.ui.component

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Draws a chain of filled equilateral triangles along a polyline on the map,
 * offset perpendicular to each segment and pointing in the direction of travel.
 */
class TriangleChainOverlay(
    private val points: List<GeoPoint>,
    colorArgb: Int,
    private val sidePx: Float,
    private val gapPx: Float,
    private val offsetPx: Float,
) : Overlay() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorArgb
        style = Paint.Style.FILL
    }

    /**
     * Captured once from the constructor colour so that clearing dimmed can restore it. A base
     * alpha of 200 dims to (200 * 0.12).toInt() = 24.
     */
    private val baseAlpha = Color.alpha(colorArgb)

    /** Dims the chain to 12% of its base alpha. */
    var dimmed: Boolean = false
        set(value) {
            field = value
            paint.alpha = if (value) (baseAlpha * 0.12f).toInt() else baseAlpha
        }

    /**
     * Reused across draws together with the two Points, so drawing allocates none of these per
     * frame.
     */
    private val path = Path()
    private val startPoint = Point()
    private val endPoint = Point()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Only the non-shadow pass draws, and fewer than two points form no segment.
        if (shadow) return
        if (points.size < 2) return

        val projection = mapView.projection
        // Altitude of an equilateral triangle with the given side length.
        val h = sidePx * sqrt(3f) / 2f
        // Distance along a segment between successive triangle centres. A side of 10 and a gap of
        // 4 give h ≈ 8.66 and a period ≈ 12.66.
        val period = h + gapPx
        // Pad the clip rectangle so triangles near the view edges are still drawn.
        val clipPad = sidePx * 2f + offsetPx
        val minX = -clipPad
        val minY = -clipPad
        val maxX = mapView.width + clipPad
        val maxY = mapView.height + clipPad

        // Without the reset, every frame would append to the previous frame's triangles.
        path.reset()

        for (i in 0 until points.size - 1) {
            projection.toPixels(points[i], startPoint)
            projection.toPixels(points[i + 1], endPoint)
            val dx = (endPoint.x - startPoint.x).toFloat()
            val dy = (endPoint.y - startPoint.y).toFloat()
            val length = sqrt(dx * dx + dy * dy)
            // A segment shorter than one period on screen gets no triangles, and this check also
            // keeps the division below away from zero length.
            if (length < period) continue
            val ux = dx / length
            val uy = dy / length
            // Perpendicular of the drawing direction.
            val px = -uy
            val py = ux

            // Clipping starts from the offset start point, so the returned range is measured in
            // the same distance d used for the triangle centres.
            val originX = startPoint.x + px * offsetPx
            val originY = startPoint.y + py * offsetPx
            val range = visibleRange(
                originX,
                originY,
                ux,
                uy,
                length,
                minX,
                minY,
                maxX,
                maxY,
            ) ?: continue

            // Skip ahead to the first visible triangle, keeping the phase
            // anchored to the segment start.
            var d = period / 2f
            // Jumps whole periods so that centres stay at period/2 + k·period from the segment
            // start. With period 12 and range.first 50, k = floor(44/12) = 3 and d = 42, which may
            // lie just before the range but inside the padding.
            if (range.first > d) {
                val k = floor((range.first - d) / period)
                d += k * period
            }

            // The centre is computed from d before d advances, so the last centre drawn is the
            // final one below range.second.
            while (d < range.second) {
                val centerX = startPoint.x + ux * d + px * offsetPx
                val centerY = startPoint.y + uy * d + py * offsetPx
                d += period

                // Apex along the segment direction; base centred behind the
                // triangle centre, perpendicular to the segment.
                val baseCenterX = centerX - ux * h / 3f
                val baseCenterY = centerY - uy * h / 3f

                path.moveTo(centerX + ux * h * 2f / 3f, centerY + uy * h * 2f / 3f)
                path.lineTo(
                    baseCenterX + px * sidePx / 2f,
                    baseCenterY + py * sidePx / 2f,
                )
                path.lineTo(
                    baseCenterX - px * sidePx / 2f,
                    baseCenterY - py * sidePx / 2f,
                )
                path.close()
            }
        }
        canvas.drawPath(path, paint)
    }

    /** Slab-clips the segment from (x0, y0) with direction (dx, dy) and the
     *  given length against the clip rectangle, returning the visible
     *  parameter range or null when the segment misses the rectangle. */
    private fun visibleRange(
        x0: Float,
        y0: Float,
        dx: Float,
        dy: Float,
        length: Float,
        minX: Float,
        minY: Float,
        maxX: Float,
        maxY: Float,
    ): Pair<Float, Float>? {
        // Starting from the full segment keeps any result inside [0, length].
        var tMin = 0f
        var tMax = length

        fun clip(p0: Float, dp: Float, lo: Float, hi: Float): Boolean {
            // A direction nearly parallel to the slab never crosses it, so the segment is visible
            // only if it starts inside the slab.
            if (abs(dp) < 1e-6f) return lo <= p0 && p0 <= hi
            val t1 = (lo - p0) / dp
            val t2 = (hi - p0) / dp
            // Taking min and max of t1 and t2 handles a negative direction, where the far boundary
            // is hit first.
            tMin = max(tMin, min(t1, t2))
            tMax = min(tMax, max(t1, t2))
            return tMin <= tMax
        }

        // Both slabs narrow the same tMin and tMax, and the segment is visible only if the x range
        // and y range still overlap.
        if (!clip(x0, dx, minX, maxX)) return null
        if (!clip(y0, dy, minY, maxY)) return null
        return tMin to tMax
    }
}
