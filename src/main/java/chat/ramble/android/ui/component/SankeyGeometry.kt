/*
 * Converts between Sankey canvas pixels and logical positions: fractions of the padded width along
 * x, and column indices spaced evenly down the padded height. Padding and node sizes are converted
 * from dp constants once, using the given density. Drawing maps forward with x and rowY, and hit
 * testing maps back with fractionAt and columnAt.
 */
package chat.ramble.android.ui.component

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Layout maths for one Sankey chart: pixel metrics and the mapping between
 * fractional x / column indices and canvas coordinates.
 */
class SankeyGeometry(size: Size, val columnCount: Int, density: Density) {
    val padX: Float = with(density) { SANKEY_PAD_X.toPx() }
    val padY: Float = with(density) { SANKEY_PAD_Y.toPx() }
    val nodeH: Float = with(density) { SANKEY_NODE_HEIGHT.toPx() }

    /** Floor width for every node thickness — see [SANKEY_MIN_THICKNESS]. */
    val minThickness: Float = with(density) { SANKEY_MIN_THICKNESS.toPx() }

    /** Usable width for the fractional x axis. */
    val plotW: Float = (size.width - padX * 2f).coerceAtLeast(1f)

    /** Vertical distance between consecutive columns. */
    val rowStep: Float = (size.height - padY * 2f).coerceAtLeast(1f) /
            (columnCount - 1).coerceAtLeast(1)

    /**
     * Column 0 sits at padY and the last column sits at height minus padY. For example, padY 10,
     * height 210 and three columns give a rowStep of 95 and rows at 10, 105 and 200.
     */
    fun rowY(column: Int): Float = padY + column * rowStep

    fun x(fraction: Float): Float = padX + fraction * plotW

    /** Node/link width for an edge/node spanning `[top, bottom]` in fractional-x. */
    fun thickness(top: Float, bottom: Float): Float = max((bottom - top) * plotW, minThickness)

    /**
     * Nearest column whose row is within half a row of [y], or `null` between
     * rows / off the chart.
     */
    fun columnAt(y: Float): Int? {
        // Rounding picks the nearest row. In that example, y 150 gives 140/95 ≈ 1.47, which is
        // column 1.
        val column = ((y - padY) / rowStep).roundToInt()
        // A y far above the first row or below the last rounds to an index outside the columns.
        if (column < 0 || column >= columnCount) return null
        if (abs(y - rowY(column)) > rowStep / 2f) return null
        return column
    }

    /** Inverse of [x]. */
    fun fractionAt(x: Float): Float = (x - padX) / plotW
}
