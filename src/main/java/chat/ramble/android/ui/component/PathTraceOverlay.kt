/*
 * Draws an editable trace route over a Sankey-style chart of nodes, and a read-only saved outbound
 * line, and turns touches into route edits. In `PathTraceOverlay` a draw lambda renders the
 * outbound and return legs as triangle chains, a ring around the contact node and numbered
 * markers. A gesture loop classifies each touch as one of three edits: a marker drag, a hold on a
 * segment that inserts a hop, or a hold on a marker that removes it. The in-progress edit lives in
 * the shared `drag` state, which the draw lambda reads to preview the route. When a drag ends
 * normally, `commit` applies the same insert or move through `onRouteChange`. Both overlays use
 * the same geometry and drawing helpers, and hit testing reuses the point mapping that drawing
 * uses.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowNode
import chat.ramble.domain.relay.PathFlowNodeKind
import chat.ramble.domain.relay.PathFlowTraceRoute
import chat.ramble.domain.relay.TraceLeg
import chat.ramble.domain.relay.TraceSegment
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Radius of the ring drawn around the contact node; each leg is trimmed to stop at this distance
 * from the node's centre. Unlike stroke widths, it is converted to pixels without the `1 / scale`
 * factor.
 */
private val TARGET_RING_RADIUS = 26.dp

/**
 * `route` is the route as last committed; edits are passed to `onRouteChange` and show up only
 * when the caller passes a new `route`. Drawn sizes are multiplied by `1 / scale`, so at scale 2 a
 * 9dp marker radius becomes 4.5dp in canvas units.
 */
@Composable
internal fun PathTraceOverlay(
    flow: PathFlow,
    route: PathFlowTraceRoute,
    onRouteChange: (PathFlowTraceRoute) -> Unit,
    unobserved: (PathFlowTraceRoute) -> List<TraceSegment>,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // Null when no marker or new hop is being dragged. Because it is snapshot state read during
    // drawing, every write from the gesture loop redraws the canvas.
    var drag by remember { mutableStateOf<TraceDrag?>(null) }
    val haptics = LocalHapticFeedback.current

    // `pointerInput(Unit)` never restarts its coroutine, so the gesture loop reads these holders
    // to see the latest flow, route and scale rather than those of the first composition.
    val currentFlow by rememberUpdatedState(flow)
    val currentRoute by rememberUpdatedState(route)
    val currentScale by rememberUpdatedState(scale)

    val surface = MaterialTheme.colorScheme.surface
    val onSurface = MaterialTheme.colorScheme.onSurface
    // The lambda is rebuilt only when one of these keys changes; `drag` is not a key because it is
    // read fresh on each draw.
    val draw: DrawScope.() -> Unit =
        remember(flow, scale, route, unobserved, surface, onSurface) {
            {
                val geometry = SankeyGeometry(size, flow.columnCount, Density(density))
                val unit = 1f / scale
                // While a drag is snapped to a hop, the route is previewed as `commit` would
                // produce it: insert for a new hop, move for an existing marker. Otherwise the
                // committed route is drawn unchanged.
                val previewRoute =
                    drag?.snappedId?.let { target ->
                        val held = drag
                        if (held == null) {
                            route
                        } else if (held.isNew) {
                            route.insert(flow, held.leg, held.index, target)
                        } else {
                            route.move(flow, held.leg, held.index, target)
                        }
                    } ?: route
                val nodesById = flow.nodes.associateBy { it.id }
                // A target, and so a ring, exists only when the contact is a repeater.
                val targetId = traceTargetId(previewRoute, flow)
                // Decides whether the outbound chain is drawn hollow (unconfirmed) or filled.
                val delivered = previewRoute.outConfirmed(flow)
                // `linePoint` with the target as its own id yields the node's centre rather than
                // its marker offset.
                val ring = targetId?.let { linePoint(it, TraceLeg.OUT, it, nodesById, geometry) }
                val ringRadius = TARGET_RING_RADIUS.toPx()
                val ghost = unobserved(previewRoute)
                // A trailing "direct" hop folds into `targetId`, and its node IS the
                // contact ring's centre. Reduce toward the ring rather than the raw node,
                // or the chain ends inside the ring instead of stopping at its edge.
                listOf(TraceLeg.OUT to previewRoute.outLine(flow), TraceLeg.BACK to previewRoute.backLine(flow))
                    .forEach { (leg, ids) ->
                        val points =
                            ids
                                .mapNotNull { linePoint(it, leg, targetId, nodesById, geometry) }
                                .toMutableList()
                        // `mapNotNull` drops nodes missing from the chart, so a leg with fewer
                        // than two placed nodes draws nothing.
                        if (points.size < 2) return@forEach
                        // The outbound leg ends at the target and the return leg starts there, so
                        // the last or first point is trimmed. For example, with the ring at (100,
                        // 100), the neighbour at (100, 200) and a radius of 26, the point becomes
                        // (100, 126).
                        if (ring != null) {
                            if (leg == TraceLeg.OUT) {
                                points[points.lastIndex] = toward(ring, points[points.lastIndex - 1], ringRadius)
                            } else {
                                points[0] = toward(ring, points[1], ringRadius)
                            }
                        }
                        // Segment indices from `unobserved` match point indices only when every id
                        // was placed. The `index + 1` bound keeps a reported index inside the
                        // list.
                        if (points.size == ids.size) {
                            ghost.filter { it.leg == leg && it.index + 1 < points.size }
                                .forEach { drawUnobservedBox(points[it.index], points[it.index + 1], unit) }
                        }
                        drawTriangleChain(
                            pts = points,
                            color = legColor(leg),
                            hollow = leg == TraceLeg.OUT && !delivered,
                            unit = unit,
                            background = surface,
                        )
                    }
                // A solid contact ring, so the end of the path reads as arrival and is
                // plainly not a hop.
                if (ring != null) {
                    // A wider surface-coloured stroke under a narrower `onSurface` stroke gives
                    // the ring a halo against whatever it overlaps.
                    drawCircle(color = surface, radius = ringRadius, center = ring, style = Stroke(width = 5.dp.toPx() * unit))
                    drawCircle(color = onSurface, radius = ringRadius, center = ring, style = Stroke(width = 3.dp.toPx() * unit))
                }
                // Markers stay at their committed positions during a drag; the one being dragged
                // is drawn dimmed as a ghost.
                previewRoute.markers().forEach { marker ->
                    val point = markerPoint(marker.nodeId, marker.leg, nodesById, geometry) ?: return@forEach
                    val ghostMarker = drag?.let { it.leg == marker.leg && it.index == marker.index } == true
                    drawPathMarker(point, marker.number.toString(), legColor(marker.leg), marker.leg == TraceLeg.OUT, ghostMarker, unit, surface)
                }
                // The dragged marker follows the finger. Its number comes from the previewed
                // route, or 0 if the preview has no marker at that leg and index.
                val held = drag
                held?.point?.let { point ->
                    val number = previewRoute.markers()
                        .firstOrNull { it.leg == held.leg && it.index == held.index }?.number ?: 0
                    drawPathMarker(point, number.toString(), legColor(held.leg), held.leg == TraceLeg.OUT, false, unit, surface)
                }
            }
        }
    Canvas(
        modifier =
            modifier.pointerInput(Unit) {
                awaitEachGesture {
                    // A down that something else already consumed still starts a gesture here.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Geometry is built once per gesture; the pointer scope itself serves as the
                    // density.
                    val geometry = SankeyGeometry(Size(size.width.toFloat(), size.height.toFloat()), currentFlow.columnCount, this)
                    val unit = 1f / currentScale
                    // Hit radii are also divided by scale, so they stay a constant size on screen.
                    val touchRadius = 22.dp.toPx() * unit
                    val onMarker = markerAt(down.position, currentRoute, currentFlow, geometry, touchRadius)
                    // Wait up to the long-press timeout for touch slop; on a handle the
                    // slop movement is consumed, and lifting the finger ends the gesture.
                    var lifted = false
                    // A null result has two causes: the timeout elapsed (a hold) or the pointer
                    // lifted or was cancelled, which sets `lifted`. Off a marker the slop change
                    // is never consumed, so slop detection keeps waiting and only a hold or a lift
                    // can end it.
                    val slopChange =
                        withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                            awaitTouchSlopOrCancellation(down.id) { change, _ ->
                                if (onMarker != null) change.consume()
                            }
                                .also { if (it == null) lifted = true }
                        }
                    // A tap or cancel before the long-press timeout makes no edit.
                    if (lifted) return@awaitEachGesture
                    val material = when {
                        // Moved past touch slop on a handle: drag that handle.
                        slopChange != null && onMarker != null ->
                            TraceDrag(onMarker.leg, onMarker.index, false, slopChange.position, onMarker.nodeId)
                        // The first snap target is the hop nearest the press point, so a hold
                        // released without moving still inserts there.
                        slopChange == null && onMarker == null -> {
                            // Held on a segment: insert a new hop there.
                            val hop =
                                segmentAt(down.position, currentRoute, currentFlow, geometry, 14.dp.toPx() * unit)
                                    ?: return@awaitEachGesture
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            TraceDrag(hop.first, hop.second, true, down.position, nearestHop(down.position, currentFlow, geometry)?.id)
                        }
                        slopChange == null && onMarker != null -> {
                            // Held on a handle: remove it, then swallow the rest of the gesture.
                            if (currentRoute.canRemove(onMarker.leg, onMarker.index)) {
                                onRouteChange(currentRoute.remove(onMarker.leg, onMarker.index))
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                            // Consumes every later move so nothing else reacts to the rest of this
                            // gesture.
                            drag(down.id) { it.consume() }
                            return@awaitEachGesture
                        }
                        else -> return@awaitEachGesture
                    }
                    // Setting `drag` starts the preview and shows the floating marker.
                    drag = material
                    slopChange?.consume()
                    // Track the pointer that passed touch slop, or the original down after a hold.
                    val tracking = slopChange?.id ?: down.id
                    // `drag` returns false if the pointer was cancelled rather than lifted, and
                    // then the edit is discarded.
                    val completed =
                        drag(tracking) { change ->
                            change.consume()
                            val snapped = nearestHop(change.position, currentFlow, geometry)?.id
                            // A tick fires each time the snap target changes, not on every move.
                            if (snapped != drag?.snappedId) {
                                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            }
                            // `copy` keeps leg, index and `isNew` from the drag's start.
                            drag = drag?.copy(point = change.position, snappedId = snapped)
                        }
                    val final = drag
                    if (completed && final != null) commit(onRouteChange, currentRoute, currentFlow, final)
                    // Cleared on both commit and cancel, so the preview always ends with the
                    // gesture.
                    drag = null
                }
            },
        onDraw = draw,
    )
}

/**
 * Applies the same insert or move that the draw lambda previews, so the committed route matches
 * what was shown. A drag that never snapped to a hop changes nothing.
 */
private fun commit(
    onRouteChange: (PathFlowTraceRoute) -> Unit,
    route: PathFlowTraceRoute,
    flow: PathFlow,
    drag: TraceDrag,
) {
    val target = drag.snappedId ?: return
    onRouteChange(
        if (drag.isNew) route.insert(flow, drag.leg, drag.index, target) else route.move(flow, drag.leg, drag.index, target),
    )
}

/**
 * A red box along the segment from `a` to `b`, marking a hop that was not
 * observed: a faint fill under a stroked outline.
 */
private fun DrawScope.drawUnobservedBox(
    a: Offset,
    b: Offset,
    unit: Float,
) {
    // A zero-length segment draws no box.
    val length = hypot(b.x - a.x, b.y - a.y)
    if (length <= 0f) return
    val thickness = 19.dp.toPx() * unit
    // The box is laid out axis-aligned and centred on the segment's midpoint, then rotated about
    // that midpoint. For a = (0, 0) and b = (30, 40): length 50, centre (15, 20), angle about
    // 53.13°.
    val topLeft = Offset((a.x + b.x) / 2f - length / 2f, (a.y + b.y) / 2f - thickness / 2f)
    val corner = CornerRadius(4.dp.toPx() * unit)
    // Rotate the box to lie along the segment.
    val angle = Math.toDegrees(atan2(b.y - a.y, b.x - a.x).toDouble()).toFloat()
    val centre = Offset((a.x + b.x) / 2f, (a.y + b.y) / 2f)
    val context = drawContext
    val savedSize = context.size
    // The rotation is bracketed by `save` and `restore`, and the size is put back, so later
    // drawing is not rotated.
    context.canvas.save()
    try {
        context.transform.rotate(angle, centre)
        drawRoundRect(
            color = Color.Red.copy(alpha = 0.08f),
            topLeft = topLeft,
            size = Size(length, thickness),
            cornerRadius = corner,
        )
        drawRoundRect(
            color = Color.Red,
            topLeft = topLeft,
            size = Size(length, thickness),
            cornerRadius = corner,
            style = Stroke(width = 2.dp.toPx() * unit),
        )
    } finally {
        context.canvas.restore()
        context.size = savedSize
    }
}

/**
 * OUT gets the outbound colour; every other leg gets the inbound colour.
 */
private fun legColor(leg: TraceLeg): Color = if (leg == TraceLeg.OUT) SANKEY_OUTBOUND_COLOR else SANKEY_INBOUND_COLOR

/**
 * Where a marker sits within its node: the outbound leg at 70% of the node's
 * thickness, the inbound at 30%, so the two legs through one node stay apart.
 */
private fun markerPoint(
    id: String,
    leg: TraceLeg,
    nodes: Map<String, PathFlowNode>,
    g: SankeyGeometry,
): Offset? {
    val node = nodes[id] ?: return null
    val fraction = if (leg == TraceLeg.OUT) 0.7f else 0.3f
    // For example, a node with left edge 100 and thickness 20 puts its OUT marker at x = 114 and
    // its BACK marker at x = 106, both on the node's row.
    return Offset(g.x(node.top) + g.thickness(node.top, node.bottom) * fraction, g.rowY(node.column))
}

/** The node the outbound leg ends at when the route's contact is a repeater, else null. */
private fun traceTargetId(
    route: PathFlowTraceRoute,
    flow: PathFlow,
): String? = if (route.isRepeaterContact) route.outLine(flow).lastOrNull() else null

/**
 * A point on a leg: the target node sits at its centre, any other node at its
 * marker point.
 */
private fun linePoint(
    id: String,
    leg: TraceLeg,
    target: String?,
    nodes: Map<String, PathFlowNode>,
    g: SankeyGeometry,
): Offset? {
    // Both legs meet at the target's exact centre, while other nodes keep the two legs offset from
    // each other.
    if (id != target) return markerPoint(id, leg, nodes, g)
    val node = nodes[id] ?: return null
    return Offset(g.x(node.top) + g.thickness(node.top, node.bottom) / 2, g.rowY(node.column))
}

/** The point on the segment toward `p` at `distance` from `center`; `center` if `p` is already within it. */
private fun toward(
    center: Offset,
    p: Offset,
    distance: Float,
): Offset {
    val delta = p - center
    val length = delta.getDistance()
    // For example, center (0, 0), p (0, 100) and distance 26 give (0, 26). If p lies inside the
    // distance, the centre itself is returned.
    return if (length <= distance) center else center + delta * (distance / length)
}

/** The marker nearest to `p` within `radius`, if any. */
private fun markerAt(
    p: Offset,
    route: PathFlowTraceRoute,
    flow: PathFlow,
    g: SankeyGeometry,
    radius: Float,
): PathFlowTraceRoute.Marker? {
    // Uses the same marker points that drawing uses, so what is hit is what is shown. On a tie,
    // the marker listed first wins.
    val nodes = flow.nodes.associateBy { it.id }
    return route.markers()
        .mapNotNull { m -> markerPoint(m.nodeId, m.leg, nodes, g)?.let { m to (it - p).getDistance() } }
        .filter { it.second <= radius }
        .minByOrNull { it.second }
        ?.first
}

/**
 * The segment nearest to `p` within `within`: its leg and the index of the hop
 * it leaves. A leg with a node missing from the chart is skipped.
 */
private fun segmentAt(
    p: Offset,
    route: PathFlowTraceRoute,
    flow: PathFlow,
    g: SankeyGeometry,
    within: Float,
): Pair<TraceLeg, Int>? {
    val nodes = flow.nodes.associateBy { it.id }
    val targetId = traceTargetId(route, flow)
    val best =
        listOf(TraceLeg.OUT to route.outLine(flow), TraceLeg.BACK to route.backLine(flow))
            .flatMap { (leg, ids) ->
                val points = ids.mapNotNull { linePoint(it, leg, targetId, nodes, g) }
                // A leg with a missing node is skipped because its point indices would no longer
                // match hop indices.
                if (points.size != ids.size || points.size < 2) return@flatMap emptyList()
                (0 until points.size - 1).map { i -> Triple(leg, i, segmentDistance(p, points[i], points[i + 1])) }
            }
            .filter { it.third <= within }
            .minByOrNull { it.third }
    // Returns the leg and the index of the segment's starting point, which the route then uses as
    // the insert position.
    return best?.let { it.first to it.second }
}

/**
 * The hop node nearest to `p`, measured horizontally to the node's span and
 * vertically to its row.
 */
private fun nearestHop(
    p: Offset,
    flow: PathFlow,
    g: SankeyGeometry,
): PathFlowNode? =
    flow.nodes.filter { it.kind == PathFlowNodeKind.HOP }.minByOrNull { node ->
        val left = g.x(node.top)
        val right = left + g.thickness(node.top, node.bottom)
        // The horizontal distance is zero within the node's span, otherwise the gap to the nearer
        // edge. For example, with a span of 100 to 120, p.x = 130 and a vertical offset of 40, the
        // result is hypot(10, 40) ≈ 41.2. Returns null when the flow has no hop nodes.
        hypot(max(max(left - p.x, 0f), p.x - right), p.y - g.rowY(node.column))
    }

private fun segmentDistance(
    p: Offset,
    a: Offset,
    b: Offset,
): Float {
    val d = b - a
    val lengthSq = d.x * d.x + d.y * d.y
    // `t` is p's projection onto the segment, clamped to its ends; a zero-length segment uses `a`.
    // For example, a = (0, 0), b = (10, 0) and p = (15, 5) give t = 1.5, clamped to 1, for a
    // distance of about 7.07.
    val t = if (lengthSq > 0f) (((p.x - a.x) * d.x + (p.y - a.y) * d.y) / lengthSq).coerceIn(0f, 1f) else 0f
    return (p - (a + d * t)).getDistance()
}

/**
 * A chain of triangles along `pts`, each pointing along its segment; outlined
 * instead of filled when `hollow`.
 */
fun DrawScope.drawTriangleChain(
    pts: List<Offset>,
    color: Color,
    hollow: Boolean,
    unit: Float,
    background: Color,
) {
    if (pts.size < 2) return
    val half = 9.dp.toPx() * unit
    // Each triangle is equilateral with side `half` (9dp) and height √3·9/2 ≈ 7.79dp, which makes
    // the pitch about 11.79dp.
    val height = sqrt(3f) * half / 2f
    val gap = 4.dp.toPx() * unit
    val pitch = height + gap
    // Every triangle of every segment goes into one path, so the whole chain takes at most two
    // draw calls.
    val upright = Path()
    pts.zipWithNext().forEach { (a, b) ->
        val dx = b.x - a.x
        val dy = b.y - a.y
        val length = sqrt(dx * dx + dy * dy)
        // A segment shorter than one pitch gets no triangles at all.
        if (length < pitch) return@forEach
        val ux = dx / length
        val uy = dy / length
        // (px, py) is the unit vector perpendicular to the segment; it spreads the base corners.
        val px = -uy
        val py = ux
        // Centres start half a pitch in and repeat every pitch while inside the segment. For a
        // length of 50dp they fall at about 5.9, 17.7, 29.5 and 41.3, giving four triangles.
        var d = pitch / 2f
        while (d < length) {
            val cx = a.x + ux * d
            val cy = a.y + uy * d
            // A triangle pointing from `a` toward `b`: tip ahead of the centre, base behind it.
            upright.moveTo(cx + ux * height * 2f / 3f, cy + uy * height * 2f / 3f)
            upright.lineTo(cx - ux * height / 3f + px * half / 2f, cy - uy * height / 3f + py * half / 2f)
            upright.lineTo(cx - ux * height / 3f - px * half / 2f, cy - uy * height / 3f - py * half / 2f)
            upright.close()
            d += pitch
        }
    }
    // A background-coloured outline underneath, so the chain stands off what it
    // crosses. Round joins keep the outline's corners from spiking past the triangles.
    drawPath(path = upright, color = background, style = Stroke(width = 3.dp.toPx() * unit, join = StrokeJoin.Round))
    // Hollow draws only a thin coloured outline over the background halo; otherwise the triangles
    // are filled.
    if (hollow) {
        drawPath(path = upright, color = color, style = Stroke(width = 1.5.dp.toPx() * unit, join = StrokeJoin.Round))
    } else {
        drawPath(path = upright, color = color)
    }
}

/**
 * A numbered marker: a filled circle with a white outline and a label beside it.
 * `ghost` dims it, for a marker's original spot while it is being dragged.
 */
fun DrawScope.drawPathMarker(
    c: Offset,
    label: String,
    color: Color,
    labelOnRight: Boolean,
    ghost: Boolean,
    unit: Float,
    background: Color,
) {
    val radius = 9.dp.toPx() * unit
    drawCircle(color = color.copy(alpha = if (ghost) 0.35f else 1f), radius = radius, center = c)
    drawCircle(
        color = Color.White.copy(alpha = if (ghost) 0.6f else 1f),
        radius = radius,
        center = c,
        style = Stroke(width = 2.dp.toPx() * unit),
    )
    // The label sits beside the circle, to its right or its left.
    val canvas = drawContext.canvas
    // The label is drawn through the platform canvas with a platform `Paint`. Text size follows
    // `unit` like the other sizes.
    val paint =
        android.graphics.Paint().apply {
            isAntiAlias = true
            textSize = 11.dp.toPx() * unit
            isFakeBoldText = true
            this.color = color.toArgb()
            textAlign = android.graphics.Paint.Align.CENTER
        }
    val digits = paint.measureText(label)
    val side = if (labelOnRight) 1f else -1f
    // With centre alignment, x is the label's midpoint, placed so its near edge sits 3dp beyond
    // the circle.
    val x = c.x + side * (radius + 3.dp.toPx() * unit + digits / 2f)
    // The label's centre line is raised level with the top of the circle.
    val y = c.y - radius
    // A rounded pill in the background colour behind the label keeps it legible.
    val pad = 3.dp.toPx() * unit
    val pill =
        android.graphics.Paint().apply {
            isAntiAlias = true
            this.color = background.copy(alpha = if (ghost) 0.4f else 0.9f).toArgb()
        }
    // The pill spans the text width plus `pad` on each side, and the text size plus `pad` in
    // height.
    canvas.nativeCanvas.drawRoundRect(
        x - digits / 2f - pad,
        y - paint.textSize / 2f - pad / 2f,
        x + digits / 2f + pad,
        y + paint.textSize / 2f + pad / 2f,
        4.dp.toPx() * unit,
        4.dp.toPx() * unit,
        pill,
    )
    // The baseline is set 0.35 text sizes below the centre line so the digits sit roughly centred
    // in the pill.
    canvas.nativeCanvas.drawText(label, x, y + paint.textSize * 0.35f, paint)
}

/**
 * Draws the flow's saved outbound line, if it has one, with its stops marked;
 * the line is hollow until confirmed.
 */
@Composable
internal fun SavedPathOverlay(
    flow: PathFlow,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    // Without a saved line nothing is drawn, not even an empty canvas.
    val used = flow.savedOutboundLine() ?: return
    val surface = MaterialTheme.colorScheme.surface
    val onSurface = MaterialTheme.colorScheme.onSurface
    val draw: DrawScope.() -> Unit =
        remember(flow, scale, used, surface, onSurface) {
            draw@{
                val geometry = SankeyGeometry(size, flow.columnCount, Density(density))
                val unit = 1f / scale
                val nodes = flow.nodes.associateBy { it.id }
                val ids = used.nodeIds
                val points =
                    ids
                        .mapNotNull { markerPoint(it, TraceLeg.OUT, nodes, geometry) }
                        .toMutableList()
                // Draws nothing unless every node of the line is on the chart and there are at
                // least two of them.
                if (points.size != ids.size || points.size < 2) return@draw
                // The line ends at the edge of a ring around the contact's node.
                val contactId = ids.last()
                val ring = linePoint(contactId, TraceLeg.OUT, contactId, nodes, geometry)
                if (ring != null) {
                    val ringRadius = TARGET_RING_RADIUS.toPx()
                    // Trims the line's end to the ring's edge, the same way the outbound leg of
                    // the trace overlay is trimmed.
                    points[points.lastIndex] = toward(ring, points[points.lastIndex - 1], ringRadius)
                    drawCircle(color = surface, radius = ringRadius, center = ring, style = Stroke(width = 5.dp.toPx() * unit))
                    drawCircle(color = onSurface, radius = ringRadius, center = ring, style = Stroke(width = 3.dp.toPx() * unit))
                }
                drawTriangleChain(
                    pts = points,
                    color = SANKEY_OUTBOUND_COLOR,
                    hollow = !used.confirmed,
                    unit = unit,
                    background = surface,
                )
                // Stops carry their own labels and always put them on the right, as outbound
                // markers do.
                used.stops.forEach { stop ->
                    val point = markerPoint(stop.nodeId, TraceLeg.OUT, nodes, geometry) ?: return@forEach
                    drawPathMarker(point, stop.label, SANKEY_OUTBOUND_COLOR, labelOnRight = true, ghost = false, unit = unit, background = surface)
                }
            }
        }
    // No pointer input, so this overlay only displays.
    Canvas(modifier = modifier, onDraw = draw)
}
