/*
 * Draws a three-bar SNR signal glyph with identical geometry on a Compose Canvas and on a native
 * Android Canvas. snrBarCount and snrColorArgb turn the SNR into a number of filled bars and a
 * single tint. Filled bars are solid, and the remaining bars are thin outlines at about 30% alpha.
 */
package chat.ramble.android.ui.component

import android.graphics.Paint
import android.graphics.RectF

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Compose-side SNR signal bars. */
@Composable
fun SnrBars(snr: Float, modifier: Modifier = Modifier) {
    val active = snrBarCount(snr)
    val tint = Color(snrColorArgb(snr))
    Canvas(modifier = modifier.size(width = 12.dp, height = 10.dp)) {
        // Three bars and two half-bar gaps take four bar widths, so dividing by 4.5 leaves half a
        // bar of space on the right. At 12dp wide, each bar is about 2.67dp.
        val barW = size.width / 4.5f
        val gap = barW / 2f
        for (i in 0 until 3) {
            // Heights rise through 40%, 70% and 100% of the canvas. Top is measured up from the
            // bottom, so all bars share a baseline.
            val barH = size.height * (0.4f + i * 0.3f)
            val left = i * (barW + gap)
            val top = size.height - barH
            if (i < active) {
                drawRect(tint, topLeft = Offset(left, top), size = Size(barW, barH))
            } else {
                drawRect(
                    tint.copy(alpha = 0.3f),
                    topLeft = Offset(left, top),
                    size = Size(barW, barH),
                    style = Stroke(width = 0.6f),
                )
            }
        }
    }
}

/**
 * Draws the same three-bar SNR signal glyph as [SnrBars] onto a native Android
 * [android.graphics.Canvas].
 */
fun drawSnrBarsNative(canvas: android.graphics.Canvas, snr: Float, widthPx: Float, heightPx: Float) {
    val active = snrBarCount(snr)
    val colorArgb = snrColorArgb(snr)
    val barW = widthPx / 4.5f
    val gap = barW / 2f
    val filledPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorArgb
        style = Paint.Style.FILL
    }
    val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Keeps the tint's RGB and sets alpha to 0x4D (77/255, about 0.3), matching the Compose
        // outline's alpha of 0.3.
        color = (colorArgb and 0x00FFFFFF) or (0x4D shl 24)
        style = Paint.Style.STROKE
        strokeWidth = 0.6f
    }
    for (i in 0 until 3) {
        val barH = heightPx * (0.4f + i * 0.3f)
        val left = i * (barW + gap)
        val top = heightPx - barH
        val rect = RectF(left, top, left + barW, top + barH)
        if (i < active) {
            canvas.drawRect(rect, filledPaint)
        } else {
            canvas.drawRect(rect, outlinePaint)
        }
    }
}

/**
 * SNR 0 or above fills three bars, and -5 up to 0 fills two. Anything lower, such as -7.5 or NaN,
 * fills one, so no value shows zero bars.
 */
fun snrBarCount(snr: Float): Int = when {
    snr >= 0f -> 3
    snr >= -5f -> 2
    else -> 1
}

/**
 * Uses the same thresholds as snrBarCount, so green, yellow and red line up with three, two and
 * one bars.
 */
fun snrColorArgb(snr: Float): Int = when {
    snr >= 0f -> 0xFF4CAF50.toInt()
    snr >= -5f -> 0xFFFFEB3B.toInt()
    else -> 0xFFF44336.toInt()
}
