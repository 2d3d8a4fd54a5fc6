/*
 * Draws a Sankey-style picture of a message path from a PathFlow: the contact, rows of routers and
 * the local node, joined by ribbons whose widths come from each link's slice of its end nodes.
 * PathSankey stacks PathSankeyCanvas and a saved-path overlay above a legend row. The canvas draws
 * in four passes that share one reused Path and one list of placed label rectangles: ribbons, then
 * arrowheads with distance pills, then node bands, then name chips. Avatars and the internet icon
 * are composables laid over the canvas and placed by a second SankeyGeometry built from the same
 * size, so they line up with the drawn bands.
 */
package chat.ramble.android.ui.component

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.ramble.domain.model.Contact
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowLink
import chat.ramble.domain.relay.PathFlowNode
import chat.ramble.domain.relay.PathFlowNodeKind
import chat.ramble.domain.relay.hiddenHopsLabel
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** Arrow tip reach as a multiple of the arrowhead size. */
private const val SANKEY_ARROW_TIP = 1.8f

/** Alpha used to de-emphasize neighbor nodes, links and labels. */
const val SANKEY_NEIGHBOR_ALPHA = 0.3f

/** Vertical distance between adjacent graph columns (contacts/routers/you). */
private val SANKEY_ROW_STEP = 52.dp

/** Node band height. */
internal val SANKEY_NODE_HEIGHT = 7.dp

/** Minimum depicted band thickness. */
internal val SANKEY_MIN_THICKNESS = 1.5.dp

/** Hop labels need at least this much band width to fit on the band. */
private val SANKEY_LABEL_MIN_WIDTH = 26.dp

/** Links at least this thick grow a directional arrowhead at their midpoint. */
private val SANKEY_ARROW_MIN_THICKNESS = 3.5.dp

/** Vertical room kept between a distance label and the rows its leg joins. */
private val SANKEY_ROW_LABEL_CLEARANCE = 12.dp

/** Largest arrowhead size. */
private val SANKEY_ARROW_SIZE = 6.dp

/** Arrowhead length floor so a barely-arrow-eligible link still reads as directed. */
private val SANKEY_ARROW_MIN_SIZE = 3.dp

/** Canvas side padding. */
internal val SANKEY_PAD_X = 16.dp
/** Canvas vertical padding. */
internal val SANKEY_PAD_Y = 10.dp

/** Inbound colour. */
val SANKEY_INBOUND_COLOR = Color(0xFF8C33E6)
/** Outbound colour. */
val SANKEY_OUTBOUND_COLOR = Color(0xFF2196F3)

/** Diameter of node avatars and the internet icon. */
private val SANKEY_AVATAR_SIZE = 30.dp

/** Canvas height for a graph, from its column count. */
fun pathSankeyHeight(flow: PathFlow): Dp =
    SANKEY_ROW_STEP * (flow.columnCount - 1).coerceAtLeast(1) + SANKEY_PAD_Y * 2

/**
 * Sankey path visualization: contact → routers → you, with inbound and outbound
 * bands. [onClick], when non-null, makes the whole canvas tappable and shows a
 * "Tap to expand" hint.
 */
@Composable
fun PathSankey(
    flow: PathFlow,
    contactLabel: String,
    localLabel: String,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    contactAvatar: Contact? = null,
    localAvatar: Contact? = null,
) {
    // The canvas height is computed from the column count. For example, 3 columns give 2 × 52dp +
    // 2 × 10dp = 124dp; 0 or 1 columns are coerced to one step, which gives 72dp.
    Column(modifier.fillMaxWidth()) {
        // The Box layers the canvas and SavedPathOverlay at the same height. The overlay is
        // declared second, so it is drawn on top of the graph.
        Box {
            // Only the canvas takes the click. The legend row below it stays inert even when
            // onClick is set.
            val canvasModifier = Modifier
                .fillMaxWidth()
                // Fixed height keyed to the render model: changes only when the column count changes.
                .height(pathSankeyHeight(flow))
                .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            // The caller's modifier goes on the outer Column, not on the canvas, so padding or
            // sizing from the caller wraps both the graph and the legend.
            PathSankeyCanvas(flow, contactLabel, localLabel, canvasModifier, contactAvatar, localAvatar)
            SavedPathOverlay(flow, Modifier.fillMaxWidth().height(pathSankeyHeight(flow)))
        }
        // The legend and the expand hint share one row under the graph.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PathSankeyLegend()
            // The weighted spacer pushes the hint to the far end of the row.
            Spacer(Modifier.weight(1f))
            // The hint appears only when the canvas is tappable, so it matches the clickable
            // modifier set above.
            if (onClick != null) {
                Text(
                    "Tap to expand",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                )
            }
        }
    }
}

@Composable
fun PathSankeyLegend() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The swatches sample snrColorArgb at 0, −3 and −10 dB, so they show the same colours that
        // linkColor gives ribbons with those median SNR values.
        LegendSwatch(Color(snrColorArgb(0f)), "Good")
        LegendSwatch(Color(snrColorArgb(-3f)), "Fair")
        LegendSwatch(Color(snrColorArgb(-10f)), "Poor")
        Text(
            "·",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
        )
        // These two swatches use the direction colours that ribbons fall back to when they have no
        // usable SNR sample.
        LegendSwatch(SANKEY_INBOUND_COLOR, "In")
        LegendSwatch(SANKEY_OUTBOUND_COLOR, "Out")
    }
}

@Composable
private fun LegendSwatch(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Each swatch is an 8dp circle at 0.7 alpha, so it reads closer to the translucent ribbons
        // than to the solid colour.
        Box(Modifier.size(8.dp).background(color.copy(alpha = 0.7f), CircleShape))
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
}

/**
 * Every direction other than INBOUND gets the outbound colour.
 */
private fun directionColor(direction: PathDirection): Color =
    if (direction == PathDirection.INBOUND) SANKEY_INBOUND_COLOR else SANKEY_OUTBOUND_COLOR

/** Link colour from measured SNR; direction fallback when there is no sample or the link is stale. */
private fun linkColor(link: PathFlowLink): Color {
    // A stale link ignores any SNR it still carries. It takes the direction colour here, and the
    // canvas greys its ribbon separately.
    val snr = link.medianSnrDb
    return if (snr != null && !link.stale) {
        Color(snrColorArgb(snr))
    } else {
        directionColor(link.direction)
    }
}

/** Sankey canvas with node labels and avatar overlays. */
@Composable
fun PathSankeyCanvas(
    flow: PathFlow,
    contactLabel: String,
    localLabel: String,
    modifier: Modifier = Modifier,
    contactAvatar: Contact? = null,
    localAvatar: Contact? = null,
) {
    // Theme colours are read during composition because the Canvas draw lambda cannot read
    // MaterialTheme. They are captured here and used inside it.
    val staleRibbonColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.14f)
    val staleLinkColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
    val staleNodeColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)
    val contactColor = MaterialTheme.colorScheme.primary
    val localColor = SANKEY_OUTBOUND_COLOR
    val hopNodeColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
    // The native text and chip paints need packed ARGB ints, not Compose Colors.
    val onSurfaceArgb = MaterialTheme.colorScheme.onSurface.toArgb()
    val chipArgb = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f).toArgb()
    // The same Density is used later to build the overlay geometry, so avatar positions match the
    // canvas geometry built from the DrawScope.
    val localDensity = LocalDensity.current
    val density = localDensity.density
    // One Path object is reset and rebuilt for every ribbon and every arrowhead, so drawing
    // allocates no new paths per frame.
    val path = remember { Path() }
    // The paint is rebuilt only when the text colour or density changes. A text size of 9 ×
    // density gives 9dp-sized label text.
    val labelPaint = remember(onSurfaceArgb, density) {
        Paint().apply {
            isAntiAlias = true
            color = onSurfaceArgb
            textSize = 9f * density
            textAlign = Paint.Align.CENTER
        }
    }
    // The chip fill follows the surface colour at 0.85 alpha. drawLabelChip scales this alpha for
    // a moment per label and then restores it.
    val chipPaint = remember(chipArgb) {
        Paint().apply {
            isAntiAlias = true
            color = chipArgb
            style = Paint.Style.FILL
        }
    }
    // drawLabelChip overwrites this one rectangle for each node label instead of allocating a new
    // one.
    val chipRect = remember { RectF() }
    // Bold white text for link distance labels.
    val distanceLabelPaint = remember(density) {
        Paint().apply {
            isAntiAlias = true
            textSize = 9f * density
            isFakeBoldText = true
            color = android.graphics.Color.WHITE
            textAlign = Paint.Align.CENTER
        }
    }
    // The dark translucent pill under distance labels does not depend on the theme, so it is
    // created once.
    val distanceChipPaint = remember {
        Paint().apply {
            isAntiAlias = true
            color = android.graphics.Color.argb(90, 0, 0, 0)
        }
    }
    // Only contact and local nodes get avatars; the internet node gets a globe icon.
    Box(modifier) {
        // The draw lambda runs in DrawScope, so its sizes are in pixels and dp values are
        // converted with toPx.
        Canvas(Modifier.matchParentSize()) {
            // With no nodes, or with only one row, there is no link to draw and the canvas stays
            // blank. The overlay below checks the same condition.
            if (flow.isEmpty() || flow.columnCount < 2) return@Canvas
            // The geometry turns node slices into x positions and widths, and columns into row y
            // positions, for the current canvas size.
            val geometry = SankeyGeometry(size, flow.columnCount, this)
            val nodeH = geometry.nodeH
            // Links refer to their end nodes by id. This map resolves them for every pass below
            // and for the neighbour checks.
            val nodeById = flow.nodes.associateBy { it.id }
            // Ribbons first (behind nodes); each link runs from its source band through
            // its via lanes to its destination band.
            for (link in flow.links) {
                // linkStops returns null when either end node is missing from the flow. Such a
                // link is skipped in every pass.
                val stops = linkStops(nodeById, nodeH, geometry, link) ?: continue
                if (stops.size < 2) continue
                // The outline traces the left edges from source to destination, crosses over at
                // the last stop, and comes back up the right edges, which encloses the ribbon.
                path.reset()
                // Upper edge then lower edge (reversed), all through smooth control pairs.
                path.moveTo(stops[0].left, stops[0].y)
                for (i in 1 until stops.size) {
                    val a = stops[i - 1]
                    val b = stops[i]
                    // Both control points sit at the height halfway between two stops, so each
                    // curve leaves and enters its stops vertically. For example, stops at y = 10
                    // and y = 62 use control y = 36.
                    val midY = (a.y + b.y) / 2f
                    path.cubicTo(a.left, midY, b.left, midY, b.left, b.y)
                }
                path.lineTo(stops.last().right, stops.last().y)
                for (i in stops.size - 2 downTo 0) {
                    val b = stops[i + 1]
                    val a = stops[i]
                    val midY = (b.y + a.y) / 2f
                    path.cubicTo(b.right, midY, a.right, midY, a.right, a.y)
                }
                path.close()
                // Highlighted ribbons fill stronger, neighbor ribbons are faded, stale ones grey.
                val linkFill = when {
                    link.stale -> staleRibbonColor
                    isNeighborLink(nodeById, link) -> linkColor(link).copy(alpha = SANKEY_NEIGHBOR_ALPHA)
                    else -> linkColor(link).copy(alpha = if (link.highlighted) 0.55f else 0.26f)
                }
                // Ribbons are filled in list order, so a later link is painted over an earlier one
                // where they overlap.
                drawPath(path, linkFill)
                // Highlighted links get a thin coloured outline.
                if (link.highlighted && !link.stale) {
                    drawPath(path, linkColor(link).copy(alpha = 0.9f), style = Stroke(1.dp.toPx()))
                }
            }
            // Direction arrowheads on links thick enough to carry one; drawn after the
            // ribbons and before the nodes.
            val placedLabels = ArrayList<RectF>()
            val arrowThresholdPx = SANKEY_ARROW_MIN_THICKNESS.toPx()
            val arrowSizePx = SANKEY_ARROW_SIZE.toPx()
            for (link in flow.links) {
                val stops = linkStops(nodeById, nodeH, geometry, link) ?: continue
                if (stops.size < 2) continue
                val thick = geometry.thickness(link.fromTop, link.fromBottom)
                // A link too thin for an arrowhead also gets no distance label, because the label
                // placement happens inside this loop.
                if (thick < arrowThresholdPx) continue
                // The arrowhead sits on the middle leg of the link.
                val leg = (stops.size - 1) / 2
                val y0 = stops[leg].y
                val y1 = stops[leg + 1].y
                // Averaging the four edge positions gives the midpoint between the two band
                // centres at the ends of the leg.
                val cx = (stops[leg].left + stops[leg].right + stops[leg + 1].left + stops[leg + 1].right) / 4f
                val cy = (y0 + y1) / 2f
                // Twice the shift of the band centre, so the horizontal run weighs double.
                val dx = stops[leg + 1].left + stops[leg + 1].right -
                    stops[leg].left - stops[leg].right
                val dy = y1 - y0
                val len = kotlin.math.sqrt(dx * dx + dy * dy)
                // This guard avoids dividing by zero when both ends of the leg coincide.
                if (len <= 0f) continue
                // (ux, uy) is the unit direction of travel along the leg. It points the arrowhead
                // and is also used to offset the label candidates.
                val ux = dx / len
                val uy = dy / len
                // The arrowhead scales with the band but stays between the 3dp floor and the 6dp
                // cap. A 4dp band gives 2.2dp, which is raised to 3dp; a 20dp band gives 11dp,
                // which is capped at 6dp.
                val arrowLen = minOf(
                    arrowSizePx,
                    max(thick * 0.55f, SANKEY_ARROW_MIN_SIZE.toPx()),
                )
                // The tip reaches 1.8 × arrowLen ahead of the centre. The two back corners sit
                // arrowLen behind it and arrowLen to either side, along the perpendicular (−uy,
                // ux).
                val tip = arrowLen * SANKEY_ARROW_TIP
                path.reset()
                path.moveTo(cx + ux * tip, cy + uy * tip)
                path.lineTo(cx - ux * arrowLen - uy * arrowLen, cy - uy * arrowLen + ux * arrowLen)
                path.lineTo(cx - ux * arrowLen + uy * arrowLen, cy - uy * arrowLen - ux * arrowLen)
                path.close()
                drawPath(
                    path,
                    color = when {
                        link.stale -> staleLinkColor
                        // Neighbor arrowheads are faded like their ribbons.
                        isNeighborLink(nodeById, link) ->
                            directionColor(link.direction).copy(alpha = SANKEY_NEIGHBOR_ALPHA)
                        else -> directionColor(link.direction).copy(alpha = 0.95f)
                    },
                )
                // The link's distance label sits on a dark pill near its arrowhead.
                link.distanceLabel?.let { km ->
                    val tw = distanceLabelPaint.measureText(km)
                    // The pill is 2dp wider than the text on each side, and one pad taller than
                    // the text size.
                    val pad = 2.dp.toPx()
                    val pillW = tw + 2f * pad
                    val pillH = distanceLabelPaint.textSize + pad
                    val minClear = SANKEY_ROW_LABEL_CLEARANCE.toPx()
                    val half = pillH / 2f
                    // Candidate spots: behind the arrowhead, ahead of it, then the middles
                    // of the other legs, nearest leg first.
                    val candidates = mutableListOf(
                        Triple(cx - ux * (tip + arrowLen + half + pad),
                            cy - uy * (tip + arrowLen + half + pad), leg),
                        Triple(cx + ux * (tip + arrowLen + half + pad + tip - arrowLen),
                            cy + uy * (tip + arrowLen + half + pad + tip - arrowLen), leg),
                    )
                    (0 until stops.size - 1)
                        .filter { it != leg }
                        .sortedBy { abs(it - leg) }
                        .forEach { i ->
                            candidates.add(Triple(
                                (stops[i].left + stops[i].right +
                                    stops[i + 1].left + stops[i + 1].right) / 4f,
                                (stops[i].y + stops[i + 1].y) / 2f,
                                i,
                            ))
                        }
                    // The first candidate that passes every check is drawn and the search stops.
                    // If no candidate fits, the link is drawn without a distance label.
                    for ((clx, cly, slot) in candidates) {
                        val a = stops[slot]
                        val b = stops[slot + 1]
                        val rect = RectF(clx - pillW / 2f, cly - half, clx + pillW / 2f, cly + half)
                        // Overlap is tested with the rectangle grown by pad, but only the unpadded
                        // rectangle is stored. This keeps pills at least one pad apart.
                        val exclusive = android.graphics.RectF(rect).apply { inset(-pad, -pad) }
                        // Skip legs too narrow for the pill, and keep clear of the rows the leg joins.
                        if (pillW + pad > minOf(a.right - a.left, b.right - b.left)) continue
                        // The pill must also stay SANKEY_ROW_LABEL_CLEARANCE away from both rows
                        // the leg joins, which keeps it off the node bands and their chips.
                        if (rect.top < minOf(a.y, b.y) + minClear ||
                            rect.bottom > maxOf(a.y, b.y) - minClear) continue
                        if (placedLabels.any { android.graphics.RectF.intersects(it, exclusive) }) continue
                        placedLabels += rect
                        drawContext.canvas.nativeCanvas.apply {
                            drawRoundRect(rect, 3.dp.toPx(), 3.dp.toPx(), distanceChipPaint)
                            // The baseline is dropped by 0.35 × text size so the bold text sits
                            // roughly centred in the pill.
                            drawText(km, clx, cly + distanceLabelPaint.textSize * 0.35f, distanceLabelPaint)
                        }
                        break
                    }
                }
            }
            // Nodes on top of the ribbons.
            for (node in flow.nodes) {
                // Each node band starts at the x of its top slice and is as wide as its
                // top-to-bottom slice. It is centred vertically on its row with nodeH height.
                val left = geometry.x(node.top)
                val thickness = geometry.thickness(node.top, node.bottom)
                val color = when {
                    node.stale -> staleNodeColor
                    node.kind == PathFlowNodeKind.CONTACT -> contactColor
                    node.kind == PathFlowNodeKind.LOCAL -> localColor
                    // Neighbour bands multiply the hop alpha by the neighbour factor: 0.45 × 0.3 =
                    // 0.135.
                    node.kind == PathFlowNodeKind.NEIGHBOR -> hopNodeColor.copy(alpha = hopNodeColor.alpha * SANKEY_NEIGHBOR_ALPHA)
                    else -> hopNodeColor
                }
                drawRect(
                    color = color,
                    topLeft = Offset(left, geometry.rowY(node.column) - nodeH / 2f),
                    size = Size(thickness, nodeH),
                )
            }
            // Label chips. Hop labels need enough band width; contact/local nodes with an
            // avatar and the internet node are shown by the overlays below instead.
            val minLabelWidth = SANKEY_LABEL_MIN_WIDTH.toPx()
            val labelCanvas = drawContext.canvas
            for (node in flow.nodes) {
                val nodeWidth = geometry.thickness(node.top, node.bottom)
                // A hop band narrower than 26dp gets no chip, because its label would be wider
                // than the band. The other kinds are not width-gated.
                if (node.kind == PathFlowNodeKind.HOP && nodeWidth < minLabelWidth) continue
                if (node.kind == PathFlowNodeKind.CONTACT && contactAvatar != null) continue
                if (node.kind == PathFlowNodeKind.LOCAL && localAvatar != null) continue
                if (node.kind == PathFlowNodeKind.INTERNET) continue
                val text = when (node.kind) {
                    PathFlowNodeKind.CONTACT -> contactLabel
                    PathFlowNodeKind.LOCAL -> localLabel
                    PathFlowNodeKind.ELLIPSIS -> hiddenHopsLabel(node)
                    PathFlowNodeKind.HOP, PathFlowNodeKind.NEIGHBOR -> node.label
                    // Unreachable: the `continue` above already skipped INTERNET.
                    PathFlowNodeKind.INTERNET -> "Internet"
                }
                // Empty text would still draw a bare chip, so it is skipped.
                if (text.isEmpty()) continue
                // The chip is centred over the band's width and on its row. drawLabelChip then
                // clamps it inside the canvas.
                val center = geometry.x(node.top) + nodeWidth / 2f
                // Neighbor labels are faded like their ribbons.
                val labelAlpha = if (node.kind == PathFlowNodeKind.NEIGHBOR) SANKEY_NEIGHBOR_ALPHA else 1f
                drawLabelChip(labelCanvas.nativeCanvas, chipRect, text, center,
                    geometry.rowY(node.column), density, labelPaint, chipPaint, labelAlpha)
            }
        }
        // Avatars and the internet icon are composables laid over the canvas at their node positions.
        val hasInternet = flow.nodes.any { it.kind == PathFlowNodeKind.INTERNET }
        if ((contactAvatar != null || localAvatar != null || hasInternet) &&
            !flow.isEmpty() && flow.columnCount >= 2) {
            BoxWithConstraints(Modifier.matchParentSize()) {
                // Constraints are in pixels. The geometry is rebuilt here from the same size and
                // density as the canvas, so avatar centres land on the drawn bands.
                val canvasW = constraints.maxWidth.toFloat()
                val canvasH = constraints.maxHeight.toFloat()
                val geometry = SankeyGeometry(
                    Size(canvasW, canvasH), flow.columnCount, localDensity,
                )
                val avatarPx = with(localDensity) { SANKEY_AVATAR_SIZE.toPx() }
                // With a 30dp avatar at density 2, half is 30px. A band centred at x = 10 is moved
                // to x = 30 so the whole circle stays visible.
                val half = avatarPx / 2f
                for (node in flow.nodes) {
                    // Center on the node's band, clamped inside the canvas so a boundary
                    // avatar can't clip off-screen.
                    val cx = (geometry.x(node.top) + geometry.thickness(node.top, node.bottom) / 2f)
                        .coerceIn(half, canvasW - half)
                    val cy = geometry.rowY(node.column).coerceIn(half, canvasH - half)
                    if (node.kind == PathFlowNodeKind.INTERNET) {
                        Box(
                            Modifier
                                .offset { IntOffset((cx - half).roundToInt(), (cy - half).roundToInt()) }
                                .size(SANKEY_AVATAR_SIZE)
                                .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                                .border(1.dp, MaterialTheme.colorScheme.surface, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Outlined.Public, "Internet",
                                Modifier.size(SANKEY_AVATAR_SIZE * 0.55f),
                                MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        // The internet node gets only the globe badge and never falls through to
                        // the avatar lookup.
                        continue
                    }
                    // Only contact and local nodes can have an avatar. Nodes of other kinds, and
                    // contact or local nodes without one, are skipped.
                    val avatar = when (node.kind) {
                        PathFlowNodeKind.CONTACT -> contactAvatar
                        PathFlowNodeKind.LOCAL -> localAvatar
                        else -> null
                    } ?: continue
                    ContactAvatar(
                        avatar,
                        SANKEY_AVATAR_SIZE,
                        Modifier.offset { IntOffset((cx - half).roundToInt(), (cy - half).roundToInt()) },
                        fontSize = 9.sp,
                    )
                }
            }
        }
    }
}

/** One cross-section of a ribbon: its horizontal span at height [y]. */
internal class SankeyStop(val left: Float, val right: Float, val y: Float)

/** True when either end of the link is a neighbor node. */
private fun isNeighborLink(nodeById: Map<String, PathFlowNode>, link: PathFlowLink): Boolean =
    nodeById[link.fromId]?.kind == PathFlowNodeKind.NEIGHBOR ||
        nodeById[link.toId]?.kind == PathFlowNodeKind.NEIGHBOR

/**
 * Cross-sections of a link's ribbon from its source band through its via lanes to its
 * destination band, or null when either end node is missing.
 */
internal fun linkStops(
    nodeById: Map<String, PathFlowNode>,
    laneSpacing: Float,
    geometry: SankeyGeometry,
    link: PathFlowLink,
): List<SankeyStop>? {
    // A link whose end node is not in the flow yields no stops at all, and callers skip it.
    val from = nodeById[link.fromId] ?: return null
    val to = nodeById[link.toId] ?: return null
    // The result always holds the source stop, one stop per via lane, and the destination stop, so
    // it has at least two entries.
    val stops = ArrayList<SankeyStop>(link.via.size + 2)
    // The first turn is the first via lane's column, or the destination's column when the link has
    // no via lanes.
    val firstTurnColumn = link.via.firstOrNull()?.column ?: to.column
    // The source stop is moved half a node height off its row toward the side the link heads for,
    // so the ribbon leaves from the band's edge, not its middle.
    val goingDown = firstTurnColumn >= from.column
    // fromTop and fromBottom are the link's own slice of the source node. This lets several links
    // share one node side by side.
    val sourceX = geometry.x(link.fromTop)
    stops += SankeyStop(
        left = sourceX,
        right = sourceX + geometry.thickness(link.fromTop, link.fromBottom),
        y = geometry.rowY(from.column) + if (goingDown) laneSpacing / 2f else -laneSpacing / 2f,
    )
    // Via lanes sit exactly on their rows' centre lines, with the lane's own slice as the width.
    for (lane in link.via) {
        val x = geometry.x(lane.top)
        stops += SankeyStop(
            left = x,
            right = x + geometry.thickness(lane.top, lane.bottom),
            y = geometry.rowY(lane.column),
        )
    }
    // For example, a link from column 0 to column 2 with no via lanes has first turn 2 ≥ 0, so the
    // source sits at rowY(0) + nodeH/2. Its last turn is 0 ≤ 2, so the destination sits at rowY(2)
    // − nodeH/2.
    val lastTurnColumn = link.via.lastOrNull()?.column ?: from.column
    val arrivingFromAbove = lastTurnColumn <= to.column
    val destinationX = geometry.x(link.toTop)
    stops += SankeyStop(
        left = destinationX,
        right = destinationX + geometry.thickness(link.toTop, link.toBottom),
        y = geometry.rowY(to.column) + if (arrivingFromAbove) -laneSpacing / 2f else laneSpacing / 2f,
    )
    return stops
}

/**
 * The chip is sized from the measured text plus 3 × density on each side, and it is 12 × density
 * tall.
 */
private fun DrawScope.drawLabelChip(
    canvas: android.graphics.Canvas,
    rect: RectF,
    label: String,
    centerX: Float,
    centerY: Float,
    density: Float,
    labelPaint: Paint,
    chipPaint: Paint,
    alpha: Float = 1f,
) {
    // The chip is kept fully inside the canvas.
    val halfWidth = (labelPaint.measureText(label) + 6f * density) / 2f
    // Clamping the centre keeps the whole chip inside the canvas. Labels of nodes at the edges are
    // pushed inward rather than cut off.
    val x = centerX.coerceIn(halfWidth, size.width - halfWidth)
    val halfHeight = 12f * density / 2f
    val y = centerY.coerceIn(halfHeight, size.height - halfHeight)
    // The shared rectangle is overwritten in place for each label.
    rect.set(x - halfWidth, y - halfHeight, halfWidth + x, halfHeight + y)
    // The paints are shared remembered objects. Their alpha is scaled for this label only and
    // restored afterwards, or a faded neighbour label would fade every label drawn after it.
    val labelAlpha = labelPaint.alpha
    val chipAlpha = chipPaint.alpha
    // The scaling truncates. For example, a paint alpha of 200 times a factor of 0.3 gives 60.
    labelPaint.alpha = (labelAlpha * alpha).toInt()
    chipPaint.alpha = (chipAlpha * alpha).toInt()
    val radius = 3f * density
    canvas.drawRoundRect(rect, radius, radius, chipPaint)
    // The baseline sits 3.2 × density below the centre so the text looks vertically centred in the
    // chip.
    canvas.drawText(label, x, y + density * 3.2f, labelPaint)
    labelPaint.alpha = labelAlpha
    chipPaint.alpha = chipAlpha
}
