/*
 * Finds the Sankey link drawn under a point of the canvas, for taps on the expanded path graph.
 * The geometry is the one PathSankeyCanvas draws with for that canvas size; a ribbon's edges are
 * followed leg by leg, straight between its stops, with a few dp of slop so thin links stay
 * tappable. Links drawn later lie on top, so they are tried first.
 */
package chat.ramble.android.ui.component

import android.content.res.Resources
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowLink

/** Extra width on each side of a ribbon that still counts as a hit. */
private const val LINK_HIT_SLOP_DP = 6f

/** The link whose ribbon is under [position] on a canvas of [size], or null. */
fun PathFlow.linkAt(position: Offset, size: IntSize): PathFlowLink? {
    if (isEmpty() || columnCount < 2) return null
    val density = Density(Resources.getSystem().displayMetrics.density)
    val geometry = SankeyGeometry(Size(size.width.toFloat(), size.height.toFloat()), columnCount, density)
    val slop = LINK_HIT_SLOP_DP * density.density
    val nodeById = nodes.associateBy { it.id }
    for (link in links.asReversed()) {
        val stops = linkStops(nodeById, geometry.nodeH, geometry, link) ?: continue
        for (i in 0 until stops.size - 1) {
            val a = stops[i]
            val b = stops[i + 1]
            val top = minOf(a.y, b.y)
            val bottom = maxOf(a.y, b.y)
            if (position.y < top || position.y > bottom) continue
            val t = if (bottom > top) (position.y - a.y) / (b.y - a.y) else 0f
            val left = a.left + (b.left - a.left) * t
            val right = a.right + (b.right - a.right) * t
            if (position.x >= left - slop && position.x <= right + slop) return link
        }
    }
    return null
}
