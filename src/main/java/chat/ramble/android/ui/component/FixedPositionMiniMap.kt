/*
 * Renders a small, static OSMDroid map for one coordinate. It shows the exact point as a drawn dot
 * and, below 32 precision, the square cell of the truncated position. A remembered factory builds
 * the MapView with a polygon overlay followed by a marker overlay. On each recomposition the
 * update block finds both by those indexes to recompute the cell and move them.
 */
package chat.ramble.android.ui.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import chat.ramble.android.ui.util.applyMapTileStyle
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

/**
 * Non-interactive OSMDroid mini-map centered on the given coordinates. Draws the truncated
 * position cell for the given precision as a polygon and the exact position as a dot marker.
 * The whole map is wrapped in a clickable container so taps invoke [onTap].
 */
@Composable
fun FixedPositionMiniMap(
    lat: Double,
    lon: Double,
    precision: Int,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val colorScheme = MaterialTheme.colorScheme
    // Theme colors become ARGB ints so they can serve as remember keys and be handed to Android
    // paints.
    val primaryArgb = colorScheme.primary.toArgb()
    val onPrimaryArgb = colorScheme.onPrimary.toArgb()

    // Clipping to the rounded shape before clickable keeps the press indication inside the
    // corners, and clipToBounds keeps map drawing inside the box.
    val containerModifier = modifier
        .clip(RoundedCornerShape(8.dp))
        .clickable(onClick = onTap)
        .clipToBounds()

    // The view is rebuilt only when these keys change; precision is not a key because the update
    // block redraws the cell on every pass.
    val factory = remember(lat, lon, primaryArgb, onPrimaryArgb, density) {
        { ctx: Context ->
            MapView(ctx).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                applyMapTileStyle(this)
                setMultiTouchControls(false)
                setBuiltInZoomControls(false)
                isClickable = false
                // Fixed zoom 15 with gestures and zoom buttons off leaves the map display-only.
                controller.setZoom(15.0)
                controller.setCenter(GeoPoint(lat, lon))
                // Overlay order matters: polygon at index 0 (below), marker at index 1 (above).
                overlays.add(
                    Polygon().apply {
                        // A translucent fill with an invisible, zero-width outline, so only a
                        // shaded square shows.
                        fillPaint.color = 0x33E53935
                        outlinePaint.color = Color.TRANSPARENT
                        outlinePaint.strokeWidth = 0f
                    },
                )
                overlays.add(
                    Marker(this).apply {
                        position = GeoPoint(lat, lon)
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        icon = BitmapDrawable(ctx.resources, renderDotBitmap(primaryArgb, onPrimaryArgb, density))
                        infoWindow = null
                    },
                )
            }
        }
    }

    // onRelease detaches the MapView when it leaves composition. Update casts overlays 0 and 1, so
    // it depends on the factory adding the polygon first and the marker second.
    AndroidView(
        factory = factory,
        modifier = containerModifier,
        onRelease = { view -> view.onDetach() },
        update = { view ->
            view.controller.setCenter(GeoPoint(lat, lon))
            val polygon = view.overlays[0] as Polygon
            if (precision >= 32) {
                // At 32 or more no cell is drawn, leaving only the dot.
                polygon.setPoints(emptyList())
            } else {
                // Degrees become integer units of 1e-7 degree: 51.5 gives 515000000, and even 180
                // gives 1800000000, still within Int range.
                val latE7 = Math.round(lat * 1e7).toInt()
                val lonE7 = Math.round(lon * 1e7).toInt()
                val truncated = DeviceConfigSerializer.truncatePosition(latE7, lonE7, precision)
                // The cell is a square in degrees, reaching cellHalfDegrees each way from the
                // truncated center on both axes.
                val halfDeg = truncated.cellHalfDegrees
                polygon.setPoints(
                    listOf(
                        GeoPoint(truncated.latitude - halfDeg, truncated.longitude - halfDeg),
                        GeoPoint(truncated.latitude - halfDeg, truncated.longitude + halfDeg),
                        GeoPoint(truncated.latitude + halfDeg, truncated.longitude + halfDeg),
                        GeoPoint(truncated.latitude + halfDeg, truncated.longitude - halfDeg),
                    ),
                )
            }
            (view.overlays[1] as Marker).position = GeoPoint(lat, lon)
            view.invalidate()
        },
    )
}

/** Renders a crisp, DPI-aware 16dp dot into a bitmap with a drop shadow. */
@Suppress("SameParameterValue")
private fun renderDotBitmap(
    fillArgb: Int,
    strokeArgb: Int,
    density: Float,
): Bitmap {
    // At density 2.0 the diameter is 32px, the stroke 3px, the shadow radius 4px and the padding
    // 5px, giving a 42px square bitmap with room for the shadow on every side.
    val diameterPx = (16f * density).toInt().coerceAtLeast(1)
    val strokePx = 1.5f * density
    val shadowRadiusPx = 2f * density
    val padding = shadowRadiusPx.toInt() + 1
    val sizePx = diameterPx + padding * 2
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Insetting by the stroke width keeps the outline inside the dot's 16dp diameter.
    val rect = RectF(
        padding + strokePx,
        padding + strokePx,
        padding + diameterPx - strokePx,
        padding + diameterPx - strokePx,
    )
    canvas.drawOval(rect, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = fillArgb
        style = Paint.Style.FILL
        // The shadow is offset downward by 1dp and set on the fill paint only, so the outline
        // casts none.
        setShadowLayer(shadowRadiusPx, 0f, 1f * density, 0x40_00_00_00)
    })
    canvas.drawOval(rect, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = strokeArgb
        style = Paint.Style.STROKE
        strokeWidth = strokePx
    })
    return bitmap
}
