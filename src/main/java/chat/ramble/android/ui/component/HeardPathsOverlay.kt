/*
 * Paints everything the map draws for received traffic and network structure: the caller assigns
 * the public lists and outboundArgb, and each non-shadow draw pass projects every
 * latitude/longitude through the MapView projection into pixels for that frame. Colour, width,
 * alpha and path effect are written onto a small set of reused Paint objects just before each
 * shape, so every draw step must set all of them first. A single timestamp taken once per frame
 * drives both pulse animation and path fading. pulsing() uses the same pulse lifetimes, so a
 * caller can keep requesting redraws until all rings have expired.
 */
package chat.ramble.android.ui.component

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import chat.ramble.domain.model.HeardLeg
import chat.ramble.domain.model.HeardPath
import chat.ramble.domain.model.HeardPoint
import chat.ramble.domain.model.HeardPulse
import chat.ramble.util.currentTimeMs
import chat.ramble.viewmodel.NetworkMapLink
import chat.ramble.viewmodel.NetworkMapPath
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import kotlin.math.hypot

/**
 * Everything `OsmMap` draws itself, consolidated into one overlay so the stacking is
 * deterministic, bottom to top:
 *   1. Network topology ([links])                — faint dashed lines
 *   2. Neighbourhood routes ([routes])           — width and strength by evidence count
 *   3. Live pulses ([pulses])                    — expanding, fading rings
 *   4. Heard packet paths ([paths])              — fading with age, with direction arrows
 *
 * All colours are pre-resolved ARGB `Int`s and assigned to the reused [Paint] just
 * before each draw.
 */
internal class HeardPathsOverlay(private val density: Float) : Overlay() {
  /** Heard packet paths: coloured lines fading with age, with direction arrows. */
  var paths: List<HeardPath> = emptyList()
  /** Expanding rings at the points where packets were heard. */
  var pulses: List<HeardPulse> = emptyList()
  /**
   * Network topology links, each drawn as one straight dashed segment between its from and to
   * coordinates.
   */
  var links: List<NetworkMapLink> = emptyList()
  /** Known neighbourhood routes. Thick translucent blue runs;
   * more evidence = wider + stronger. */
  var routes: List<NetworkMapPath> = emptyList()
  /**
   * ARGB used for outbound legs and outbound pulses. Inbound legs and pulses use a fixed colour.
   */
  var outboundArgb: Int = 0xFF8C33E6.toInt()

  /** Thick blue route stroke (reused Paint). */
  private val routePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    // Width and colour are not fixed here; drawRoutes sets both for every route.
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  /**
   * Unlike the other paints, this one is never changed after construction.
   */
  private val linkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = density * 1.5f
    color = Color.argb(140, 142, 142, 147) // translucent grey
    pathEffect = DashPathEffect(floatArrayOf(density * 4f, density * 3f), 0f) // faint dashed links
  }

  /**
   * Colour and alpha are reassigned for every pulse in drawPulses.
   */
  private val pulseRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = 3f * density
  }
  private val pulseFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

  /**
   * Colour and pathEffect are reassigned for every path, so a dash from a BACK leg must be cleared
   * for the next path.
   */
  private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = 4f * density
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }
  private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  /**
   * Shared by routes and paths; its colour is set just before each use.
   */
  private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = 1.5f * density
    pathEffect = DashPathEffect(floatArrayOf(2f * density, 2f * density), 0f)
  }
  /** Return leg: dashed. */
  private val dash = DashPathEffect(floatArrayOf(8f * density, 6f * density), 0f)

  /**
   * Neighbourhood routes: layered translucent blue strokes, width AND strength growing
   * with the evidence `count`. Drawn under pulses and paths.
   */
  private fun drawRoutes(canvas: Canvas, mapView: MapView) {
    if (routes.isEmpty()) return
    val proj = mapView.projection
    // The floor of 1 prevents division by zero when every count is zero. With counts 4 and 2, the
    // strengths are 1.0 and 0.5.
    val maxCount = (routes.maxOf { it.count }).coerceAtLeast(1)
    fun over(p: HeardPoint) = proj.toPixels(GeoPoint(p.latitude, p.longitude), null)
    // Drawn in reverse order so the first routes in the list end up on top.
    for (r in routes.reversed()) {
      val strength = r.count.toFloat() / maxCount
      // At strength 1 the stroke is 8 dp wide with alpha 229; at strength 0.5 it is 5 dp wide with
      // alpha 159.
      routePaint.strokeWidth = (6f * strength + 2f) * density
      routePaint.color = Color.argb((255 * (0.55f * strength + 0.35f)).toInt(), 10, 132, 255)
      val path = Path()
      // Points are projected once; the indices line up with r.points so the ring loop below can
      // reuse them.
      val pts = r.points.map(::over)
      pts.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x.toFloat(), p.y.toFloat()) else path.lineTo(p.x.toFloat(), p.y.toFloat()) }
      canvas.drawPath(path, routePaint)
      // Interpolated points get a hollow ring.
      ring.color = routePaint.color
      r.points.forEachIndexed { i, p ->
        if (p.isInterpolated) canvas.drawCircle(pts[i].x.toFloat(), pts[i].y.toFloat(), density * 5f, ring)
      }
    }
  }

  /**
   * There is no early return; an empty list simply draws nothing.
   */
  private fun drawLinks(canvas: Canvas, mapView: MapView) {
    val proj = mapView.projection
    links.forEach { l ->
      val a = proj.toPixels(GeoPoint(l.fromLat, l.fromLon), null)
      val b = proj.toPixels(GeoPoint(l.toLat, l.toLon), null)
      canvas.drawLine(a.x.toFloat(), a.y.toFloat(), b.x.toFloat(), b.y.toFloat(), linkPaint)
    }
  }

  /** Pulse duration — origin pulses live longer than hop pulses. */
  private fun pulseMs(p: HeardPulse) = if (p.isOrigin) 2_000L else 1_200L

  /**
   * True while any pulse is still animating.
   */
  fun pulsing(): Boolean {
    val now = currentTimeMs()
    // A pulse counts while its age is under its lifetime. A heardAtMs later than now gives a
    // negative age, which also counts.
    return pulses.any { now - it.heardAtMs < pulseMs(it) }
  }

  /**
   * Expanding, fading rings at each pulse point, coloured by direction.
   */
  private fun drawPulses(canvas: Canvas, mapView: MapView, now: Long) {
    val proj = mapView.projection
    pulses.forEach { p ->
      val t = (now - p.heardAtMs).toFloat() / pulseMs(p)
      if (t < 0f || t >= 1f) return@forEach
      // Ease-out curve: at t = 0.5, eased is 0.75, so the radius is 35 dp on a ring that grows
      // from 20 dp to 40 dp.
      val eased = 1f - (1f - t) * (1f - t)
      val radius = density * 20f * (eased + 1f)
      // A hop pulse at t = 0.5 gets ring alpha 57 and fill alpha 7; an origin pulse at t = 0 gets
      // alpha 229.
      val alpha = (255 * (if (p.isOrigin) 0.9f else 0.45f) * (1f - t)).toInt()
      val base = if (p.isOutbound) outboundArgb else 0xFF8C33E6.toInt()
      val pt = proj.toPixels(GeoPoint(p.latitude, p.longitude), null)
      // The colour must be assigned before alpha, because setting a Paint colour also replaces its
      // alpha.
      pulseFill.color = base
      pulseFill.alpha = (alpha * 0.13f).toInt()
      pulseRing.color = base
      pulseRing.alpha = alpha
      canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), radius, pulseFill)
      canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), radius, pulseRing)
    }
  }

  /**
   * The call order below fixes the layering; the shadow pass draws nothing.
   */
  override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
    if (shadow) return
    // Frame timestamp shared by the pulses and the path fading.
    val now = chat.ramble.util.currentTimeMs()
    drawLinks(canvas, mapView)
    drawRoutes(canvas, mapView)
    drawPulses(canvas, mapView, now)
    val proj = mapView.projection
    paths.forEach { hp ->
      // Leg colour faded by the path's age; fully faded paths are skipped.
      val baseColor = fadedArgb(if (hp.leg == HeardLeg.OUTBOUND) outboundArgb else 0xFF8C33E6.toInt(), now - hp.heardAtMs)
      if (Color.alpha(baseColor) == 0) return@forEach
      val pts = hp.points.map { p -> proj.toPixels(GeoPoint(p.latitude, p.longitude), null) }
      line.color = baseColor
      // The pathEffect is reassigned every time so that a dash left from a BACK leg does not carry
      // over onto the next path.
      line.pathEffect = if (hp.leg == HeardLeg.BACK) dash else null
      val path = Path()
      pts.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x.toFloat(), p.y.toFloat()) else path.lineTo(p.x.toFloat(), p.y.toFloat()) }
      canvas.drawPath(path, line)

      // Direction arrows, tip at 78 % of each sufficiently long leg (Canvas: +x right,
      // +y down); the return leg is dashed.
      fill.color = baseColor
      // One iteration per consecutive pair of points, so a path with a single point gets no
      // arrows.
      for (i in 0 until pts.lastIndex) {
        val dx = (pts[i + 1].x - pts[i].x).toFloat()
        val dy = (pts[i + 1].y - pts[i].y).toFloat()
        val len = hypot(dx, dy)
        // Legs shorter than 30 dp on screen get no arrow.
        if (len < 30f * density) continue
        val tipX = pts[i].x + dx * 0.78f
        val tipY = pts[i].y + dy * 0.78f
        val size = 13f * density
        val arrow = Path().apply {
          // The apex sits half an arrow size ahead of the 78% point along the unit vector (dx/len,
          // dy/len). The two base corners sit half a size behind it, offset ±0.45 size along the
          // perpendicular (-dy, dx). For a rightward leg at density 1, the apex is at +6.5 px and
          // the corners are at -6.5 px, ±5.85 px.
          moveTo(tipX + dx / len * size * 0.5f, tipY + dy / len * size * 0.5f)
          lineTo(tipX - dx / len * size * 0.5f - dy / len * size * 0.45f, tipY - dy / len * size * 0.5f + dx / len * size * 0.45f)
          lineTo(tipX - dx / len * size * 0.5f + dy / len * size * 0.45f, tipY - dy / len * size * 0.5f - dx / len * size * 0.45f)
          close()
        }
        canvas.drawPath(arrow, fill)
      }

      // Interpolated points get a hollow ring.
      ring.color = baseColor
      // Indices match pts because pts was mapped from hp.points in order.
      hp.points.forEachIndexed { i, pt ->
        if (pt.isInterpolated) canvas.drawCircle(pts[i].x.toFloat(), pts[i].y.toFloat(), density * 5f, ring)
      }

    }
  }
}
