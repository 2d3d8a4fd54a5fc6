/*
 * The avatar palette. A contact's palette slot comes from Contact.avatarColorIndex (0..9) and is
 * varied per contact by a hue, saturation and brightness shift; the slots in avatarLightTextIndices
 * are dark enough to need white text.
 */
package chat.ramble.android.ui.util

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
