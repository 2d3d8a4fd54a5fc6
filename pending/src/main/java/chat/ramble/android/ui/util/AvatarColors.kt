/*
 * The avatar palette and the drawing of an avatar as a bitmap for map markers. A contact's palette
 * slot comes from Contact.avatarColorIndex (0..9) and is varied per contact by a hue, saturation
 * and brightness shift; the slots in avatarLightTextIndices are dark enough to need white text.
 */
package chat.ramble.android.ui.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** The ten palette colours, indexed by Contact.avatarColorIndex. */
val avatarBackgroundColors: List<Color> = listOf(
    Color(0xFFE57373),
    Color(0xFFFFB74D),
    Color(0xFFFFF176),
    Color(0xFFAED581),
    Color(0xFF4DB6AC),
    Color(0xFF4FC3F7),
    Color(0xFF3F51B5),
    Color(0xFF9575CD),
    Color(0xFFF06292),
    Color(0xFF6D4C41),
)

/** Palette slots drawn with white text; the others take black. */
val avatarLightTextIndices: Set<Int> = setOf(6, 7, 9)

/**
 * [base] moved by [hueShift] degrees, its saturation scaled by [saturationScale] and its value by
 * [brightnessScale], both clamped to 0..1.
 */
fun shiftAvatarColor(base: Color, hueShift: Float, saturationScale: Float, brightnessScale: Float): Color {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(base.toArgb(), hsv)
    hsv[0] = ((hsv[0] + hueShift) % 360f + 360f) % 360f
    hsv[1] = (hsv[1] * saturationScale).coerceIn(0f, 1f)
    hsv[2] = (hsv[2] * brightnessScale).coerceIn(0f, 1f)
    return Color(android.graphics.Color.HSVToColor(hsv))
}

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
