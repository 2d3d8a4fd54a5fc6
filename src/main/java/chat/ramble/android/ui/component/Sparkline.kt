/*
 * Draws the values as a line across the whole canvas, scaled against a fixed ceiling rather than
 * the data's own range. With fewer than two values, it draws a row of faint dots along the bottom
 * instead.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
internal fun SparklineCanvas(
    values: List<Float>,
    color: Color,
    modifier: Modifier = Modifier,
    fixedMax: Float = 50f,
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height

        if (values.size >= 2) {
            val step = w / (values.size - 1)
            val path = Path()
            values.forEachIndexed { idx, v ->
                val y = h - (v.coerceIn(0f, fixedMax) / fixedMax) * h
                if (idx == 0) path.moveTo(0f, y) else path.lineTo(step * idx, y)
            }
            drawPath(path, color, style = Stroke(width = 1.5.dp.toPx()))
        } else {
            // Empty placeholder dots.
            val dotR = 1.dp.toPx()
            val gap = 6.dp.toPx()
            var x = dotR
            while (x < w) {
                drawCircle(color.copy(alpha = 0.4f), dotR, Offset(x, h - dotR))
                x += gap
            }
        }
    }
}
