/*
 * Small osmdroid maps for a contact's position: a fixed map centred on one point, and a map of the
 * position history, where older stops fade and the current one is drawn full strength, optionally
 * joined by a line in time order. buildHistoryStops turns the stored samples and the current
 * position into the stops those maps draw.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.viewinterop.AndroidView
import chat.ramble.android.ui.util.applyMapTileStyle
import chat.ramble.android.ui.util.installPanInterceptGuard
import chat.ramble.domain.model.PositionSample
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import kotlin.math.roundToInt

private const val POINT_ZOOM = 15.0
private const val STOP_RADIUS_M = 25.0
private const val STOP_ARGB = 0xFF3D7BD9.toInt()
/** The oldest stop is drawn at this opacity; later ones step up to full. */
private const val OLDEST_OPACITY = 0.25f

/**
 * The stops of a position history, oldest first: one per stored sample, fading from
 * [OLDEST_OPACITY] for the oldest to nearly full, then the current position at full opacity
 * (a last sample at the current point is left out, the current stop stands for it).
 */
fun buildHistoryStops(
    latitude: Double,
    longitude: Double,
    atMs: Long?,
    history: List<PositionSample?>,
): List<HistoryStop> {
    val latE7 = (latitude * 1e7).roundToInt()
    val lonE7 = (longitude * 1e7).roundToInt()
    val sorted = history.filterNotNull()
        .sortedBy { it.lastSeenMs }
    val last = sorted.lastOrNull()
    val samples = if (last != null && last.latitudeE7 == latE7 && last.longitudeE7 == lonE7) sorted.dropLast(1) else sorted
    val past = samples.mapIndexed { i, sample ->
        val opacity = OLDEST_OPACITY + (1f - OLDEST_OPACITY) * i / samples.size
        HistoryStop(sample.latitudeE7, sample.longitudeE7, sample.lastSeenMs, opacity, isCurrent = false)
    }
    val currentMs = atMs ?: last?.lastSeenMs ?: 0L
    return past + HistoryStop(latE7, lonE7, currentMs, 1f, isCurrent = true)
}

/** A map that cannot be moved, centred on one point with a marker there. */
@Composable
fun InlineOsmMap(latitudeE7: Int, longitudeE7: Int, modifier: Modifier = Modifier) {
    PositionHistoryMap(
        stops = listOf(HistoryStop(latitudeE7, longitudeE7, 0L, 1f, isCurrent = true)),
        interactive = false,
        showPath = false,
        modifier = modifier,
    )
}

/**
 * Draws [stops] as dots, fitted into view; with [showPath] a line joins them in order. A map
 * that is not [interactive] takes no touches.
 */
@Composable
fun PositionHistoryMap(
    stops: List<HistoryStop>,
    interactive: Boolean,
    showPath: Boolean,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        modifier = modifier.clipToBounds(),
        factory = { ctx ->
            MapView(ctx).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(interactive)
                applyMapTileStyle(this)
                if (interactive) installPanInterceptGuard(this) else setOnTouchListener { _, _ -> true }
            }
        },
        onRelease = { map -> map.onDetach() },
        update = { map ->
            map.overlays.removeAll { it is Polygon || it is Polyline }
            val geoPoints = stops.map { GeoPoint(it.latE7 / 1e7, it.lonE7 / 1e7) }
            if (showPath && geoPoints.size > 1) {
                map.overlays.add(Polyline(map).apply {
                    setPoints(geoPoints)
                    outlinePaint.color = STOP_ARGB
                    outlinePaint.strokeWidth = 4f
                })
            }
            stops.zip(geoPoints).forEach { (stop, point) ->
                val alpha = (stop.opacity * 255).roundToInt().coerceIn(0, 255)
                val argb = (alpha shl 24) or (STOP_ARGB and 0x00FFFFFF)
                map.overlays.add(Polygon(map).apply {
                    setPoints(Polygon.pointsAsCircle(point, if (stop.isCurrent) STOP_RADIUS_M * 1.6 else STOP_RADIUS_M))
                    fillPaint.color = argb
                    outlinePaint.color = argb
                    outlinePaint.strokeWidth = 1f
                })
            }
            when {
                geoPoints.size == 1 -> {
                    map.controller.setZoom(POINT_ZOOM)
                    map.controller.setCenter(geoPoints.first())
                }
                geoPoints.size > 1 -> map.post {
                    map.zoomToBoundingBox(BoundingBox.fromGeoPoints(geoPoints).increaseByScale(1.4f), false)
                }
            }
            map.invalidate()
        },
    )
}
