/*
 * Draws the small status glyphs for a connection: a quality color, a per-transport icon, signal
 * bars and a battery icon. Every glyph except the bluetooth one is drawn on a Canvas in pixels
 * derived from the canvas size, so the shapes scale with the modifier. The color literals used for
 * the quality levels match the ones SignalBars and BatteryIcon use for green, yellow and red. No
 * function keeps state, and they can be called in any order.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.ConnectionQuality
import chat.ramble.domain.model.ConnectionType

/** Quality traffic-light color. Returns [fallback] for [ConnectionQuality.NONE]. */
fun connectionQualityColor(
    quality: ConnectionQuality,
    fallback: Color,
): Color =
    when (quality) {
        // GOOD, FAIR and POOR map to green, yellow and red, so callers only supply a color for
        // NONE.
        ConnectionQuality.GOOD -> Color(0xFF4CAF50)
        ConnectionQuality.FAIR -> Color(0xFFFFEB3B)
        ConnectionQuality.POOR -> Color(0xFFF44336)
        ConnectionQuality.NONE -> fallback
    }

/** BLE uses the Material bluetooth glyph; the rest are Canvas-drawn 10dp icons. */
@Composable
fun ConnectionTypeIcon(
    type: ConnectionType,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // BLE returns right after drawing the vector icon, so the Canvas below only ever draws the
    // other types.
    if (type == ConnectionType.BLE) {
        Icon(Icons.Filled.Bluetooth, null, modifier.size(10.dp), tint = color)
        return
    }
    Canvas(modifier.size(10.dp)) {
        // Every coordinate is a fraction of s, the shorter side, so the glyph stays square inside
        // a non-square modifier.
        val s = size.minDimension
        when (type) {
            // This branch only keeps the when covering every type; the early return above means it
            // never runs.
            ConnectionType.BLE -> Unit
            ConnectionType.TCP -> {
                val cx = s / 2f
                // Arcs with a start angle of 200° and a sweep of 140° curve over the top, so the
                // center sits low. For s = 10px, the diameters are 4.5, 7 and 9.5px, and the arcs
                // fade as they get larger.
                val cy = s * 0.65f
                listOf(0.45f to 1f, 0.7f to 0.7f, 0.95f to 0.4f).forEach { (r, alpha) ->
                    val rr = s * r
                    drawArc(
                        color = color.copy(alpha = alpha),
                        startAngle = 200f,
                        sweepAngle = 140f,
                        useCenter = false,
                        topLeft = Offset(cx - rr / 2f, cy - rr / 2f),
                        size = Size(rr, rr),
                        style = Stroke(1.2f.dp.toPx()),
                    )
                }
            }
            ConnectionType.SERIAL -> {
                val w = s * 0.8f
                // The 80% line width leaves a margin of 0.1·s on each side.
                val ox = (s - w) / 2f
                listOf(0.2f, 0.5f, 0.8f).forEach { y ->
                    drawLine(
                        color = color,
                        start = Offset(ox, s * y),
                        end = Offset(ox + w, s * y),
                        strokeWidth = 1.2f.dp.toPx(),
                    )
                }
            }
            ConnectionType.MULTINODE -> {
                val sq = s * 0.55f
                // Each 0.55·s square is shifted 0.22·s along the diagonal, so the last square ends
                // at 0.99·s and stays inside the canvas.
                listOf(0f to 0.44f, 0.22f to 0.22f, 0.44f to 0f).forEach { (x, y) ->
                    drawRect(
                        color = color,
                        topLeft = Offset(s * x, s * y),
                        size = Size(sq, sq),
                        style = Stroke(1.1f.dp.toPx()),
                    )
                }
            }
        }
    }
}

/**
 * Signal-strength bars for [rssi]: three bars at ≥ 0, two at ≥ -5, else one.
 * When [unknown], no bar is filled and all are outlined in gray.
 */
@Composable
fun SignalBars(
    rssi: Float,
    unknown: Boolean,
    modifier: Modifier = Modifier,
) {
    // level is the number of filled bars. For example, rssi = -3 fails the ≥ 0 test and passes ≥
    // -5, so two bars are filled.
    val level =
        when {
            unknown -> 0
            rssi >= 0f -> 3
            rssi >= -5f -> 2
            else -> 1
        }
    // These thresholds must stay in step with level, so that the color matches the bar count.
    val accent =
        when {
            unknown -> Color(0xFF9E9E9E)
            rssi >= 0f -> Color(0xFF4CAF50)
            rssi >= -5f -> Color(0xFFFFEB3B)
            else -> Color(0xFFF44336)
        }
    // The unfilled outlines use accent at this alpha: brighter gray when the value is unknown,
    // faint accent otherwise.
    val fillAlpha = if (unknown) 0.6f else 0.3f
    Canvas(modifier.size(width = 12.dp, height = 10.dp)) {
        // With a 4.5-bar unit, three bars and two half-width gaps take 4 units, which leaves spare
        // width on the right.
        val bar = size.width / 4.5f
        val gap = bar / 2f
        val strokeW = 0.6f.dp.toPx()
        (0 until 3).forEach { i ->
            val h = size.height * (0.4f + 0.3f * i)
            val x = i * (bar + gap)
            val y = size.height - h
            if (i < level) {
                drawRect(accent, topLeft = Offset(x, y), size = Size(bar, h))
            } else {
                drawRect(
                    color = accent.copy(alpha = fillAlpha),
                    topLeft = Offset(x, y),
                    size = Size(bar, h),
                    style = Stroke(strokeW),
                )
            }
        }
    }
}

/**
 * Battery glyph for the node's battery percentage. Values above 100 mean charging (lightning bolt).
 * The color is green when charging or healthy (≥30) and red when low.
 */
@Composable
fun BatteryIcon(
    level: Int,
    modifier: Modifier = Modifier,
) {
    // For example, 150 means charging: pct becomes 100 and a bolt replaces the fill.
    val charging = level > 100
    val pct = if (charging) 100 else level
    val fraction =
        when {
            // Only three fill steps exist, so 45 fills half the body and 10, or any negative
            // value, fills a fifth.
            pct >= 80 -> 1f
            pct >= 30 -> 0.5f
            else -> 0.2f
        }
    val color = if (charging || pct >= 30) Color(0xFF4CAF50) else Color(0xFFF44336)
    Canvas(modifier) {
        // The nub takes the right 10% of the width, and the outlined body takes the rest.
        val nub = size.width * 0.1f
        val body = size.width - nub
        drawRect(color, topLeft = Offset(0f, 0f), size = Size(body, size.height), style = Stroke(1f))
        if (charging) {
            drawPath(
                Path().apply {
                    moveTo(body * 0.55f, 1f)
                    lineTo(body * 0.30f, size.height * 0.58f)
                    lineTo(body * 0.48f, size.height * 0.58f)
                    lineTo(body * 0.42f, size.height - 1f)
                    lineTo(body * 0.72f, size.height * 0.4f)
                    lineTo(body * 0.50f, size.height * 0.4f)
                    close()
                },
                color = color,
            )
        } else {
            // The fill is inset 1px inside the 1px stroke, so the outline stays visible.
            drawRect(
                color,
                topLeft = Offset(1f, 1f),
                size = Size((body - 2f) * fraction, size.height - 2f),
            )
        }
        // The nub is drawn in every state and is centered vertically at half the height.
        drawRect(
            color,
            topLeft = Offset(body, size.height * 0.25f),
            size = Size(nub, size.height * 0.5f),
        )
    }
}
