/*
 * Draws a contact avatar as a bitmap for osmdroid map markers, in the same shapes ContactAvatar
 * uses on screen.
 */
package chat.ramble.android.ui.component

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Avatar marker: a 40 dp disc (a rounded square for infrastructure) filled with [fillArgb], edged
 * with [ringArgb] and labelled in [textArgb]; a compact marker is a 16 dp dot without a label
 * (20 dp when selected). A selected marker gets a [haloArgb] halo (0 draws none); a favourite gets
 * a small star badge.
 */
fun renderAvatarBitmap(
    label: String,
    fillArgb: Int,
    ringArgb: Int,
    haloArgb: Int,
    textArgb: Int,
    density: Float,
    infrastructure: Boolean,
    compact: Boolean,
    favorite: Boolean = false,
    selected: Boolean = false,
): Bitmap {
    val sizeDp = if (compact) 16f * (if (selected) 1.25f else 1f) else 40f
    val px = (sizeDp * density).toInt().coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val ringWidth = (if (compact) 2f else 2.5f) * density
    val haloWidth = if (selected && haloArgb != 0) 3f * density else 0f
    val inset = haloWidth + ringWidth / 2f
    val rect = RectF(inset, inset, px - inset, px - inset)
    val corner = if (infrastructure) rect.width() * 0.22f else rect.width() / 2f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    if (haloWidth > 0f) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = haloWidth
        paint.color = haloArgb
        val h = haloWidth / 2f
        val outer = RectF(h, h, px - h, px - h)
        val outerCorner = if (infrastructure) outer.width() * 0.22f else outer.width() / 2f
        canvas.drawRoundRect(outer, outerCorner, outerCorner, paint)
    }
    paint.style = Paint.Style.FILL
    paint.color = fillArgb
    canvas.drawRoundRect(rect, corner, corner, paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = ringWidth
    paint.color = ringArgb
    canvas.drawRoundRect(rect, corner, corner, paint)
    if (!compact && label.isNotEmpty()) {
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textArgb
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            textSize = (if (label.length > 3) 10f else 13f) * density
        }
        val baseline = rect.centerY() - (text.descent() + text.ascent()) / 2f
        canvas.drawText(label, rect.centerX(), baseline, text)
    }
    if (favorite && !compact) {
        val star = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFC107.toInt()
            textAlign = Paint.Align.CENTER
            textSize = 12f * density
        }
        canvas.drawText("\u2605", px - 7f * density, 11f * density, star)
    }
    return bmp
}
