/*
 * Shows a full-screen dialog where the user pans an osmdroid map under a fixed crosshair to choose
 * a position, types an altitude, and gets both back as integers. The MapView is built once in the
 * AndroidView factory. The factory adds a fixed block of overlays for each precision step and a
 * listener that copies the map center into Compose state. Each change to that state reruns the
 * update block, which asks DeviceConfigSerializer.truncatePosition for the cell at every step and
 * moves that step's overlays onto it. Helper functions draw the marker bitmaps and format the
 * coordinate readout.
 */
package chat.ramble.android.ui.component

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import chat.ramble.android.ui.util.applyMapTileStyle
import chat.ramble.android.ui.util.installPanInterceptGuard
import chat.ramble.connection.LocationProvider
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer

import kotlinx.coroutines.launch

import org.koin.compose.koinInject
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

import kotlin.math.roundToInt

/**
 * Fixed-position picker: the crosshair stays centered while the map pans under it.
 * For every entry of [PRECISION_STEPS] the truncated cell around the map center is
 * filled, the 24 surrounding cells are marked with grey dots and the cell center
 * gets a labelled marker. Save reports the exact map center scaled by 1e7.
 */
@Composable
fun MapPickerSheet(
    onSave: (latitudeE7: Int, longitudeE7: Int, altitudeMeters: Int) -> Unit,
    onDismiss: () -> Unit,
    initialLatitude: Double? = null,
    initialLongitude: Double? = null,
    initialAltitudeMeters: Int? = null,
) {
    val context = LocalContext.current
    // Pixel density, used to turn the dp sizes of the marker bitmaps into pixels; both remembered
    // icon sets are rebuilt when it changes.
    val density = LocalDensity.current.density
    val provider = koinInject<LocationProvider>()
    // Coroutine scope tied to this composition, so a pending location request is cancelled when
    // the sheet leaves the screen.
    val scope = rememberCoroutineScope()

    // Overlay colors: grey neighbour-cell dots, translucent red cell fill, and the
    // red center dot with its surface-tinted outline and label pill.
    val cellGreyArgb = 0x66999999
    val cellFillArgb = 0x33E53935
    val pinFillArgb = 0xFFE53935.toInt()
    val labelBgArgb = MaterialTheme.colorScheme.surface.toArgb()
    val labelTextArgb = MaterialTheme.colorScheme.onSurface.toArgb()

    // One drawable shared by every neighbour-cell marker of every step; with four steps and 24
    // neighbours that is 96 markers on a single drawable.
    val cellCenterIcon = remember(density) { BitmapDrawable(context.resources, renderDot(cellGreyArgb, density, 7f)) }
    // One labelled bitmap per entry of PRECISION_STEPS, in the same order, so index i here matches
    // step i in the overlay loop below.
    val centerMarkerIcons = remember(density) {
        PRECISION_STEPS.map { renderLabeledDot(it.label, pinFillArgb, labelBgArgb, labelTextArgb, density) }
    }

    // Clicks outside are not allowed to dismiss, so stray taps do not close the sheet. Turning off
    // the platform default width lets the Surface fill the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            // Kept as text so the field can hold partial input; it is parsed only when Save is
            // pressed.
            var altitudeText by remember { mutableStateOf(initialAltitudeMeters?.toString() ?: "0") }
            // Set at the end of the factory. Save and the location button both return early while
            // it is still null.
            var mapViewRef by remember { mutableStateOf<MapView?>(null) }
            // Updated by the map listener on every scroll/zoom; drives the
            // coordinate readout and the overlay positions.
            var currentLat by remember { mutableDoubleStateOf(0.0) }
            var currentLon by remember { mutableDoubleStateOf(0.0) }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    Spacer(Modifier.weight(1f))
                    Text("Fixed Position", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.weight(1f))
                    // Reads the live map center rather than currentLat/currentLon. Example:
                    // latitude 51.5 becomes 515000000, and longitude 180 becomes 1.8e9, which
                    // still fits in an Int. An altitude that does not parse, such as a lone "-" or
                    // "1-2", is sent as 0.
                    Button(
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        onClick = {
                            val map = mapViewRef ?: return@Button
                            val center = map.mapCenter
                            val latE7 = (center.latitude * 1e7).roundToInt()
                            val lonE7 = (center.longitude * 1e7).roundToInt()
                            val alt = altitudeText.toIntOrNull() ?: 0
                            onSave(latE7, lonE7, alt)
                        },
                    ) { Text("Save") }
                }

                // The map fills this box and the crosshair is centered in it, so the crosshair
                // always sits on the map center that Save reads.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // The factory runs once. The update block reruns whenever currentLat or
                    // currentLon change, because it reads them.
                    AndroidView(
                        modifier = Modifier
                            .fillMaxSize()
                            .clipToBounds(),
                        factory = { ctx ->
                            MapView(ctx).apply {
                                setTileSource(TileSourceFactory.MAPNIK)
                                setMultiTouchControls(true)
                                applyMapTileStyle(this)
                                installPanInterceptGuard(this)
                                // With no initial latitude the map opens at zoom 12 over 0,0. A
                                // latitude without a longitude uses longitude 0.
                                controller.setZoom(if (initialLatitude != null) 15.0 else 12.0)
                                controller.setCenter(GeoPoint(initialLatitude ?: 0.0, initialLongitude ?: 0.0))

                                // Overlays per step in draw order: cell fill polygon,
                                // one grey dot per neighbour cell, and the labelled
                                // center marker drawn last (so on top). Positions are
                                // set in the update block.
                                PRECISION_STEPS.forEachIndexed { i, _ ->
                                    overlays.add(
                                        Polygon().apply {
                                            fillPaint.color = cellFillArgb
                                            outlinePaint.color = android.graphics.Color.TRANSPARENT
                                            outlinePaint.strokeWidth = 0f
                                        },
                                    )
                                    repeat(NEIGHBOUR_DELTAS.size) {
                                        overlays.add(
                                            Marker(this).apply {
                                                // The info window is removed so tapping a dot opens
                                                // no popup.
                                                icon = cellCenterIcon
                                                infoWindow = null
                                            },
                                        )
                                    }
                                    val centerIcon = centerMarkerIcons[i]
                                    overlays.add(
                                        Marker(this).apply {
                                            // Each center marker gets its own drawable over the
                                            // shared bitmap. The horizontal anchor is the dot's
                                            // fraction of the width, so the dot, not the label
                                            // pill, sits on the cell center.
                                            icon = BitmapDrawable(ctx.resources, centerIcon.bitmap)
                                            setAnchor(centerIcon.anchorU, Marker.ANCHOR_CENTER)
                                            infoWindow = null
                                        },
                                    )
                                }

                                // Scrolling and zooming both only copy the map center into state.
                                // Animated moves, such as the one from the location button, also
                                // pass through here and so redraw the overlays.
                                addMapListener(object : MapListener {
                                    override fun onScroll(event: ScrollEvent?): Boolean {
                                        currentLat = mapCenter.latitude
                                        currentLon = mapCenter.longitude
                                        return false
                                    }
                                    override fun onZoom(event: ZoomEvent?): Boolean {
                                        currentLat = mapCenter.latitude
                                        currentLon = mapCenter.longitude
                                        return false
                                    }
                                })
                                // Sets the state once from the initial center, so the readout and
                                // overlays are correct before the first pan.
                                currentLat = mapCenter.latitude
                                currentLon = mapCenter.longitude
                                mapViewRef = this
                            }
                        },
                        onRelease = { it.onDetach() },
                        update = { map ->
                            val latE7 = (currentLat * 1e7).roundToInt()
                            val lonE7 = (currentLon * 1e7).roundToInt()
                            val slots = 2 + NEIGHBOUR_DELTAS.size
                            PRECISION_STEPS.forEachIndexed { i, step ->
                                val pos = DeviceConfigSerializer.truncatePosition(latE7, lonE7, step.bits)
                                val half = pos.cellHalfDegrees
                                // Start of step i's overlay block, after the pan guard at 0.
                                // Example: for i = 2, s = 53, the polygon is at 53, the neighbour
                                // dots at 54 to 77 and the center marker at 78.
                                val s = 1 + i * slots
                                (map.overlays[s] as Polygon).points = listOf(
                                    GeoPoint(pos.latitude - half, pos.longitude - half),
                                    GeoPoint(pos.latitude - half, pos.longitude + half),
                                    GeoPoint(pos.latitude + half, pos.longitude + half),
                                    GeoPoint(pos.latitude + half, pos.longitude - half),
                                )
                                // Cells are 2 × half degrees wide, so (dr, dc) = (-2, 1) puts a
                                // dot two cells south and one cell east of the center cell's
                                // center.
                                NEIGHBOUR_DELTAS.forEachIndexed { j, (dr, dc) ->
                                    (map.overlays[s + 1 + j] as Marker).position =
                                        GeoPoint(pos.latitude + dr * half * 2, pos.longitude + dc * half * 2)
                                }
                                (map.overlays[s + 1 + NEIGHBOUR_DELTAS.size] as Marker).position =
                                    GeoPoint(pos.latitude, pos.longitude)
                            }
                            map.invalidate()
                        },
                    )

                    // Drawn over the map in the center of the box. It does not move; the map pans
                    // under it.
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "Crosshair",
                        tint = Color.Red,
                        modifier = Modifier.size(36.dp),
                    )

                    // Needs permission first. If no fix arrives within LOCATION_TIMEOUT_MS, or the
                    // map is not built yet, nothing changes.
                    IconButton(
                        onClick = {
                            scope.launch {
                                provider.requestAuthorization()
                                val fix = provider.awaitFreshFix(LOCATION_TIMEOUT_MS) ?: return@launch
                                val map = mapViewRef ?: return@launch
                                map.controller.animateTo(
                                    GeoPoint(fix.latitudeE7 / 1e7, fix.longitudeE7 / 1e7),
                                )
                                // Altitude is replaced only when the fix has one. Otherwise the
                                // typed value is kept.
                                val meters = fix.altitudeMeters
                                if (meters != null) altitudeText = meters.toString()
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(12.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.MyLocation,
                            contentDescription = "Use my location",
                            tint = MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("Position", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        text = formatCoordinate(currentLat, currentLon),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Altitude (m)",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = altitudeText,
                        onValueChange = { altitudeText = it.filter { c -> c.isDigit() || c == '-' } },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
            }
        }
    }
}

/**
 * How long the location button waits for a fresh fix, in milliseconds.
 */
private const val LOCATION_TIMEOUT_MS = 8_000L

/** Truncation bit counts shown on the map, with their approximate cell sizes. */
private val PRECISION_STEPS = listOf(
    PrecisionStep(18, "~180m"),
    PrecisionStep(16, "~730m"),
    PrecisionStep(15, "~1.5km"),
    PrecisionStep(14, "~2.9km"),
)

/** Row/column offsets of the 24 cells around the center cell (5×5 grid, center excluded). */
private val NEIGHBOUR_DELTAS = buildList {
    // Row-major from (-2, -2) to (2, 2), skipping (0, 0). The list size also sets the number of
    // marker slots per step.
    for (dr in -2..2) for (dc in -2..2) {
        if (dr != 0 || dc != 0) add(dr to dc)
    }
}

/**
 * The center-cell marker: a dot filled with [fillArgb] and ringed with
 * [strokeArgb], followed by the step's [label] in [textArgb] on a rounded pill
 * tinted with [strokeArgb] at 80% alpha. The returned anchor is the dot
 * center's fraction of the bitmap width, so the dot lands on the coordinate.
 */
private fun renderLabeledDot(
    label: String,
    fillArgb: Int,
    strokeArgb: Int,
    textArgb: Int,
    density: Float,
): CenterMarkerIcon {
    // All sizes are in dp times density. Example: at density 2 the dot is 20 px, the gap 8 px and
    // the label padding 6 px.
    val dotDiameter = 10f * density
    val outlineWidth = 1f * density
    val labelPadding = 3f * density
    val gap = 4f * density

    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textArgb
        textSize = 11f * density
        isFakeBoldText = true
    }
    val textWidth = textPaint.measureText(label)
    val floatingWidth = (textWidth + labelPadding * 2)
    // Pill height is the font's ascent-to-descent height plus padding above and below.
    val floatingHeight = (textPaint.fontMetrics.let { it.descent - it.ascent } + labelPadding * 2)

    // One pixel of margin around the dot on each side.
    val inset = 1f
    val pinPadding = inset * 2
    // Width is the dot, the gap, the pill and one pixel of margin on each side. The height is the
    // taller of the dot and the pill plus the same margin. Both are truncated to whole pixels.
    val bitmapWidth = (dotDiameter + gap + floatingWidth + pinPadding).toInt()
    val bitmapHeight = maxOf(dotDiameter, floatingHeight).toInt() + pinPadding.toInt()
    val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val cy = bitmapHeight / 2f
    // The dot sits at the left edge after the one-pixel margin. At density 2 that gives cx = 11.
    val cx = dotDiameter / 2f + inset

    // Filled dot with an outline ring.
    canvas.drawCircle(cx, cy, dotDiameter / 2f - outlineWidth, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = fillArgb
        style = Paint.Style.FILL
    })
    // Same radius as the fill, so the ring straddles the fill's edge and half its width falls
    // outside the filled disc.
    canvas.drawCircle(cx, cy, dotDiameter / 2f - outlineWidth, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = strokeArgb
        style = Paint.Style.STROKE
        strokeWidth = outlineWidth
    })

    // Label pill beside the dot, then the label text inside it.
    val labelLeft = dotDiameter + inset + gap
    val halfHeight = floatingHeight / 2f
    canvas.drawRoundRect(
        RectF(labelLeft, cy - halfHeight, floatingWidth + labelLeft, halfHeight + cy),
        gap,
        gap,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Keeps the RGB of strokeArgb and replaces its alpha with 0xCC.
            color = strokeArgb and 0xFFFFFF or 0xCC000000.toInt()
            style = Paint.Style.FILL
        },
    )
    val metrics = textPaint.fontMetrics
    // Ascent is negative, so subtracting half of ascent + descent puts the text's vertical middle
    // on cy.
    canvas.drawText(label, labelLeft + labelPadding, cy - (metrics.ascent + metrics.descent) / 2f, textPaint)

    // For example, cx = 11 on a 70 px wide bitmap gives an anchor of about 0.157.
    return CenterMarkerIcon(bitmap, cx / bitmapWidth)
}

/** A flat circular dot raster for the neighbour-cell markers. */
private fun renderDot(argb: Int, density: Float, diameterDp: Float): Bitmap {
    // At least 1 px, so a very low density still gives a drawable bitmap. Example: 7 dp at density
    // 2.75 is 19.25, truncated to 19, for a 23 px bitmap.
    val diameter = (diameterDp * density).toInt().coerceAtLeast(1)
    // Two pixels of transparent margin keep the anti-aliased edge from being clipped at the bitmap
    // border.
    val pad = 2
    val size = diameter + pad * 2
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val center = size / 2f
    canvas.drawCircle(
        center,
        center,
        diameter / 2f,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = argb
            style = Paint.Style.FILL
        },
    )
    return bitmap
}

/** Truncates both coordinates to five decimals and joins them with a comma. */
private fun formatCoordinate(lat: Double, lon: Double): String {
    fun fmt(value: Double): String {
        // toLong truncates toward zero. 51.123456789 becomes 5112345 and prints as 51.12345, while
        // -0.000009 becomes 0 and prints as 0.0. Double.toString drops trailing zeros, so 51.1
        // prints as 51.1.
        val scaled = (value * 100_000).toLong()
        return (scaled / 100_000.0).toString()
    }
    return "${fmt(lat)}, ${fmt(lon)}"
}
