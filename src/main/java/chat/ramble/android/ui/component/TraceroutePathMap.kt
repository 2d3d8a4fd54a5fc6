/*
 * Turns traceroute events and received MeshCore messages into positioned, coloured paths and draws
 * them over OSMDroid map tiles. The builders resolve each hop to a contact and label, fill in
 * missing coordinates by interpolation, and merge or pin the endpoints that several legs share.
 * They return alternative muted legs ahead of the active ones. The composable passes those paths
 * to a MapView, and its update step rebuilds every overlay only when a text render key changes:
 * uncertainty squares first, then per path a triangle chain, SNR chips and hop dots, since later
 * overlays paint on top. Marker bitmaps are drawn here on a plain Canvas, and the first non-empty
 * render zooms the map to fit once.
 */
package chat.ramble.android.ui.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import chat.ramble.android.ui.util.applyMapTileStyle
import chat.ramble.android.ui.util.avatarBackgroundColors
import chat.ramble.android.ui.util.avatarLightTextIndices
import chat.ramble.android.ui.util.installPanInterceptGuard
import chat.ramble.android.ui.util.shiftAvatarColor
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactCategory
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.interpolatePositions
import chat.ramble.domain.relay.MeshCoreHopResolution
import chat.ramble.domain.relay.contactForHex
import chat.ramble.domain.relay.resolveLocalContact
import chat.ramble.domain.relay.shortContactLabel
import chat.ramble.domain.relay.shortHopLabel
import chat.ramble.viewmodel.AprsPathHop
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max

/**
 * Renders one or more traceroute / relay paths on an OSMDroid map.
 *
 * Each path is drawn as a chain of direction triangles in its colour; when more than one
 * path is shown the chains are offset sideways so legs sharing a corridor stay apart.
 * Per-segment SNR is shown as a small bar-signal chip at the segment midpoint, nudged to
 * the side of the line.
 *
 * When [onMarkerClick] is set, tapping a hop whose resolution is ambiguous passes that
 * point to the callback. A [readOnly] map ignores touch and hides the SNR values.
 */
@Composable
fun TraceroutePathMap(
    paths: List<TraceroutePath>,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    onMarkerClick: ((TracePathPoint) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Pixels per dp, passed down so every dp size in the overlays and bitmaps scales the same way.
    val density = LocalDensity.current.density

    // Theme colours are read during composition; the update lambda runs outside it.
    val colorScheme = MaterialTheme.colorScheme
    // These colours are plain ints and form part of the render key, so a theme switch forces a
    // full overlay rebuild.
    val nodeFillArgb = colorScheme.surface.toArgb()
    val nodeStrokeArgb = colorScheme.onSurface.toArgb()
    val nodeLabelArgb = colorScheme.onSurface.toArgb()
    // The label pill uses the surface colour at 85% opacity, so it stays readable over tiles.
    val nodeLabelBgArgb = colorScheme.surface.copy(alpha = 0.85f).toArgb()

    // Fit the bounding box only once, so a panned map isn't snapped back when the
    // update lambda runs again.
    val fitted = remember { BooleanArray(1) }

    // Skip the expensive overlay rebuild when the inputs haven't visibly changed.
    val lastRenderKey = remember { arrayOfNulls<Any>(1) }

    // Keep the tap callback + the latest dataset in rememberUpdatedState slots so the
    // marker click listeners always see the current values, even when the overlays
    // were built during an earlier composition.
    val currentOnMarkerClick = rememberUpdatedState(onMarkerClick)
    // These two slots are read only inside tap listeners; the plain paths and onMarkerClick
    // arguments drive the rebuild itself.
    val currentPaths = rememberUpdatedState(paths)

    // factory runs once to create the MapView, update runs after it and again on recomposition,
    // and onRelease detaches the map when the view leaves composition.
    AndroidView(
        // Clip framework draws to the map's bounds so tiles drawn outside it don't
        // spill onto neighbouring content.
        modifier = modifier.clipToBounds(),
        factory = { ctx ->
            MapView(ctx).apply {
                // MAPNIK is osmdroid's standard OpenStreetMap tile source.
                setTileSource(TileSourceFactory.MAPNIK)
                // Pinch and multi-finger gestures are enabled only for an interactive map.
                setMultiTouchControls(!readOnly)
                applyMapTileStyle(this)
                if (readOnly) {
                    // Returning true consumes every touch, so panning, zooming and marker taps
                    // never reach the map's own handling.
                    setOnTouchListener { _, _ -> true }
                    // Zoom buttons are never shown on a read-only map; an interactive map shows
                    // them and lets them fade out.
                    zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                } else {
                    installPanInterceptGuard(this)
                    zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)
                }
            }
        },
        onRelease = { map -> map.onDetach() },
        update = { map ->
            updateMap(paths, onMarkerClick, nodeFillArgb, nodeStrokeArgb, nodeLabelArgb,
                      nodeLabelBgArgb, lastRenderKey, density, fitted, readOnly, context,
                      currentPaths, currentOnMarkerClick, map)
        },
    )
}

/**
 * Rebuilds every overlay from paths only when the render key differs from the one stored in
 * lastRenderKey; otherwise it returns at once and leaves the map and its viewport untouched. The
 * tap listeners it installs read currentPaths and currentOnMarkerClick at tap time, not the paths
 * and onMarkerClick captured here.
 */
private fun updateMap(
    paths: List<TraceroutePath>,
    onMarkerClick: ((TracePathPoint) -> Unit)?,
    nodeFillArgb: Int,
    nodeStrokeArgb: Int,
    nodeLabelArgb: Int,
    nodeLabelBgArgb: Int,
    lastRenderKey: Array<Any?>,
    density: Float,
    fitted: BooleanArray,
    readOnly: Boolean,
    context: Context,
    currentPaths: State<List<TraceroutePath>>,
    currentOnMarkerClick: State<((TracePathPoint) -> Unit)?>,
    map: MapView,
) {
    // Skip the whole rebuild when the visible inputs are unchanged.
    val renderKey = listOf(
        renderKey(paths), onMarkerClick != null,
        nodeFillArgb, nodeStrokeArgb, nodeLabelArgb, nodeLabelBgArgb,
    )
    // The key combines the paths' render text, whether a tap callback exists, and the four theme
    // colours. A theme switch or a callback appearing or vanishing forces a rebuild, while a new
    // lambda instance alone does not.
    if (lastRenderKey[0] == renderKey) return
    // Stored before building, so the next update with equal inputs stops at the check above.
    lastRenderKey[0] = renderKey
    // Every overlay is dropped and rebuilt from scratch; the order of the add calls below is the
    // paint order, with later overlays drawing over earlier ones.
    map.overlays.clear()

    // Faint squares marking the position-uncertainty cell of each known contact.
    // Drawn first so the path overlays paint over them.
    val drawnUncertainIds = mutableSetOf<String>()
    // Muted paths are skipped, so a contact seen only on a muted path gets no square, and a
    // contact on several paths takes the colour of the first unmuted path that lists it.
    paths.forEach { path ->
        if (path.muted) return@forEach // keep the muted routes quiet
        // Interpolated points are skipped, because their coordinates are not the contact's own
        // position.
        path.points.forEach { p ->
            if (p.isInterpolated) return@forEach
            val contact = p.contact ?: return@forEach
            val position = contact.position ?: return@forEach
            val h = position.cellHalfDegrees
            // h is half the square's side in degrees, and zero or negative means no square. add
            // returns false for an id already drawn, so each contact gets at most one square.
            // Example: at 51.0, 4.0 with h 0.01 the corners run from 50.99, 3.99 to 51.01, 4.01.
            if (h <= 0 || !drawnUncertainIds.add(contact.id)) return@forEach
            val lat = position.latitude
            val lon = position.longitude
            val polygon = Polygon(map).apply {
                points = listOf(
                    GeoPoint(lat - h, lon - h),
                    GeoPoint(lat - h, lon + h),
                    GeoPoint(lat + h, lon + h),
                    GeoPoint(lat + h, lon - h),
                )
                // The fill keeps the path's RGB with alpha 26 of 255, about 10% opacity; the
                // outline below uses alpha 90, about 35%.
                fillPaint.color = Color.argb(
                    26,
                    Color.red(path.colorArgb),
                    Color.green(path.colorArgb),
                    Color.blue(path.colorArgb),
                )
                outlinePaint.color = Color.argb(
                    90,
                    Color.red(path.colorArgb),
                    Color.green(path.colorArgb),
                    Color.blue(path.colorArgb),
                )
                outlinePaint.strokeWidth = 1f * density
                // Output-only — taps are not handled here and no info window opens.
                setOnClickListener { _, _, _ -> false }
                // Together with the listener above returning false, a null info window means a tap
                // on the square opens nothing and is left to other overlays.
                infoWindow = null
            }
            map.overlays.add(polygon)
        }
    }

    // Collects every point of every path with at least two points, muted ones included, so the
    // one-time fit also frames alternative legs.
    val allBBoxPoints = mutableListOf<GeoPoint>()
    // Stops of the unmuted paths; a muted path doesn't repeat any of these.
    val renderedPoints = paths.filter { !it.muted }.flatMap { it.points }

    // pathIndex is the path's position in the list; tap listeners use it, with the point index, to
    // find the same point in the latest list.
    paths.forEachIndexed { pathIndex, trace ->
        if (trace.points.size < 2) return@forEachIndexed

        val nodePoints = trace.points.map { GeoPoint(it.lat, it.lon) }
        allBBoxPoints.addAll(nodePoints)

        // Direction triangle chain along the path.
        val triangleOverlay = TriangleChainOverlay(
            nodePoints,
            trace.colorArgb,
            TRIANGLE_SIDE_DP * density,
            TRIANGLE_GAP_DP * density,
            if (paths.size > 1) TRIANGLE_OFFSET_DP * density else 0f,
        )
        // Chains are added in list order, so later paths paint their triangles over earlier ones.
        // The sideways offset applies whenever more than one path is passed, even if only one is
        // unmuted.
        map.overlays.add(triangleOverlay)

        // Label each segment with its SNR as a small bar-signal chip at the midpoint,
        // nudged to the side of the line.
        for (i in 0 until trace.points.size - 1) {
            // Segment i runs from point i to point i + 1 and takes snrs[i]; an SNR list shorter
            // than the segments, or a null entry, leaves that segment without a chip.
            val a = trace.points[i]
            val b = trace.points[i + 1]
            val midLat = (a.lat + b.lat) / 2.0
            val midLon = (a.lon + b.lon) / 2.0

            // Muted legs never get a chip, whatever their SNR list holds.
            if (trace.muted) continue
            val snr = trace.snrs.getOrNull(i) ?: continue
            // A read-only map shows only the bars; an interactive map also prints the dB value.
            val snrBitmap = makeSnrBarsBitmap(snr, density, showValue = !readOnly)
            // The chip sits a fixed, density-scaled distance to one side of the segment, so it
            // does not cover the triangles on the line.
            val offsetPt = perpendicularNudge(a, b, density)
            val snrMarker = Marker(map).apply {
                position = GeoPoint(midLat + offsetPt.first, midLon + offsetPt.second)
                // Centre anchoring puts the middle of the chip on the nudged midpoint.
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                icon = BitmapDrawable(context.resources, snrBitmap)
                infoWindow = null
            }
            map.overlays.add(snrMarker)
        }

        // Node dot + label for every hop; endpoints with a known contact show its avatar.
        val nodeCount = trace.points.size
        trace.points.forEachIndexed { i, point ->
            val isEndpoint = i == 0 || i == nodeCount - 1
            // A muted route only draws its own intermediate stops: its endpoints and
            // any stop shared with an unmuted path are drawn by the unmuted path.
            if (trace.muted && (isEndpoint ||
                renderedPoints.any {
                    // A stop counts as shared only when its label and both coordinates are exactly
                    // equal; a stop at the same node with different interpolated coordinates is
                    // still drawn by the muted path.
                    it.label == point.label && it.lat == point.lat && it.lon == point.lon
                })
            ) return@forEachIndexed
            // Only the first and last points may use an avatar; an intermediate hop with a known
            // contact still gets a plain dot.
            val contact = if (isEndpoint) point.contact else null
            val bitmap = if (contact != null) {
                buildEndpointAvatarBitmap(contact, nodeStrokeArgb, density)
            } else {
                makeNodeBitmap(
                    label = point.label,
                    isInterpolated = point.isInterpolated,
                    fillArgb = nodeFillArgb,
                    strokeArgb = when {
                        // Interpolated dots use the neutral stroke instead of the path colour, and
                        // makeNodeBitmap also dashes their outline and leaves them unfilled.
                        point.isInterpolated -> nodeStrokeArgb
                        else -> trace.colorArgb
                    },
                    labelArgb = nodeLabelArgb,
                    labelBgArgb = nodeLabelBgArgb,
                    density = density,
                    // Stamp ×N when the hop has more than one candidate contact.
                    matchCount = point.hopResolution?.candidates?.size ?: 1,
                )
            }
            val dotMarker = Marker(map).apply {
                position = GeoPoint(point.lat, point.lon)
                // An avatar is centred on its position; a node bitmap is anchored at its bottom
                // centre, so the label pill rises above the dot and the position.
                setAnchor(Marker.ANCHOR_CENTER, if (contact != null) Marker.ANCHOR_CENTER else Marker.ANCHOR_BOTTOM)
                icon = BitmapDrawable(context.resources, bitmap)
                title = point.label
                infoWindow = null
                // Without a callback no listener is installed; the render key records this, so a
                // callback that appears later triggers a rebuild.
                if (onMarkerClick != null) {
                    // Look the point up at tap time so the latest resolution is used.
                    setOnMarkerClickListener { _, _ ->
                        val latestPath = currentPaths.value.getOrNull(pathIndex)
                        val latestPoint = latestPath?.points?.getOrNull(i)
                        // Only a point whose resolution is ambiguous is passed on, and then the
                        // tap is consumed; any other tap returns false and is left unconsumed.
                        if (latestPoint != null && (latestPoint.hopResolution?.isAmbiguous == true)) {
                            currentOnMarkerClick.value?.invoke(latestPoint)
                            true
                        } else {
                            false
                        }
                    }
                }
            }
            map.overlays.add(dotMarker)
        }
    }

    // Zoom to fit the paths once.
    if (!fitted[0] && allBBoxPoints.isNotEmpty()) {
        // Posted to run after the current pass, once the view has been laid out; fitted is set
        // inside it, so later updates leave the user's viewport alone.
        map.post {
            val bb = BoundingBox.fromGeoPoints(allBBoxPoints)!!
            // Pads the box by a quarter of its span on each side and keeps a 24 dp border; false
            // turns off the zoom animation.
            map.zoomToBoundingBox(padBox(bb, 0.25), false, (24f * density).toInt())
            fitted[0] = true
        }
    }

    // Requests a redraw so the rebuilt overlays appear without waiting for another map event.
    map.invalidate()
}

/**
 * Builds a string that changes whenever something drawn from the paths changes: colour, dashed
 * flag, SNRs with "-" for null, and for each point its label, coordinates, interpolated flag,
 * avatar fields and candidate count. Example: a point A1 at 10.0, 20.0 with no contact and no
 * resolution gives "A1/10.0/20.0/false/-/1".
 * Points are joined with ";", parts with "|", paths with newlines.
 */
private fun renderKey(paths: List<TraceroutePath>): String =
    paths.joinToString("\n") { path ->
        val snrs = path.snrs.joinToString(",") { it?.toString() ?: "-" }
        val points = path.points.joinToString(";") { point ->
            val contact = point.contact
            val contactKey = if (contact == null) {
                "-"
            } else {
                // Only the id, avatar fields and category of a contact enter the key; other
                // contact changes count only through the point's own label and coordinates.
                listOf(
                    contact.id,
                    contact.avatarLabel,
                    contact.avatarColorIndex,
                    contact.avatarHueShift,
                    contact.avatarSaturationShift,
                    contact.avatarBrightnessShift,
                    contact.category,
                ).joinToString("/")
            }
            listOf(
                point.label,
                point.lat,
                point.lon,
                point.isInterpolated,
                contactKey,
                point.hopResolution?.candidates?.size ?: 1,
            ).joinToString("/")
        }
        listOf(path.colorArgb, path.dashed, snrs, points).joinToString("|")
    }

// ---------------------------------------------------------------------------
// Traceroute → positioned paths
// ---------------------------------------------------------------------------

/** Side length (dp) of each direction triangle. */
const val TRIANGLE_SIDE_DP = 9f

/** Gap (dp) between direction triangles. */
const val TRIANGLE_GAP_DP = 4f

/** Sideways offset (dp) of each triangle chain when more than one path is shown. */
const val TRIANGLE_OFFSET_DP = 5f

/**
 * One waypoint along a [TraceroutePath], resolved to a concrete map position.
 *
 * [isInterpolated] is true when the hop's position was unknown and was placed
 * by interpolation between its neighbours. [label] is the short node
 * identifier shown on the marker (hex prefix, callsign, or contact short name).
 */
data class TracePathPoint(
    val label: String,
    val lat: Double,
    val lon: Double,
    val isInterpolated: Boolean,
    val contact: Contact? = null,
    /** Non-null only for MeshCore pathNodeIds intermediate hops. */
    val hopResolution: MeshCoreHopResolution? = null,
)

/**
 * A renderable path — an ordered list of [TracePathPoint] drawn in [colorArgb].
 */
data class TraceroutePath(
    val points: List<TracePathPoint>,
    /** Per-segment SNR in dB, parallel to consecutive [points] pairs. Null = no SNR data. */
    val snrs: List<Float?>,
    val colorArgb: Int,
    /** Marks return and alternative legs. */
    val dashed: Boolean = false,
    /**
     * When true, the path is an alternative leg in a muted colour: its SNR chips,
     * position-uncertainty cells and endpoints are not drawn, nor any stop it shares
     * with an unmuted path.
     */
    val muted: Boolean = false,
)

/**
 * Resolve a position for every hop in a path, interpolating hops that lack
 * coordinates between their known neighbours.
 *
 * Returns a list of `(latitude, longitude, isInterpolated)` triples.
 */
private fun resolvePositions(
    positions: List<GeoPosition?>,
): List<Triple<Double, Double, Boolean>> =
    interpolatePositions(positions).map { Triple(it.latitude, it.longitude, it.isInterpolated) }

/**
 * Returns the first contact whose id equals id, or null when id is null or nothing matches.
 */
private fun resolveContactById(contacts: List<Contact>, id: String?): Contact? =
    id?.let { cid -> contacts.firstOrNull { it.id == cid } }

/**
 * Thin wrapper around contactForHex that passes the protocol, contact list and override set
 * through unchanged.
 */
private fun hopContact(
    protocol: NodeProtocol,
    contacts: List<Contact>,
    overrideContactIds: Set<String>?,
    hopId: String,
): Contact? =
    contactForHex(hopId, protocol, contacts, overrideContactIds)

/**
 * Label counterpart of hopContact; it takes the same arguments, so each hop's label and contact
 * come from the same inputs.
 */
private fun hopLabel(
    protocol: NodeProtocol,
    contacts: List<Contact>,
    overrideContactIds: Set<String>?,
    hopId: String,
): String {
    return shortHopLabel(hopId, protocol, contacts, overrideContactIds)
}

/**
 * Falls back in order: the contact's short label, the unknown-repeater label for the id, then "!"
 * plus the part of the id after its last ":" (the whole id if there is none), and "?" when the id
 * is null. Example: no contact and id "mesh:abc" with no repeater label gives "!abc".
 */
private fun endpointLabel(contact: Contact?, id: String?): String =
    contact?.let { shortContactLabel(it) }
        ?: Contact.unknownRepeaterLabelOrNull(id)
        ?: id?.let { "!" + it.substringAfterLast(":") }
        ?: "?"

// MARK: - Leg helpers
// Small pure functions for each traceroute journey leg. These keep
// [buildTraceroutePaths] readable and explicit about the direction and hop
// ordering of each leg.

private fun outboundRaw(
    nodeShortName: String,
    contact: Contact?,
    traceroute: ChatItem.Traceroute,
    protocol: NodeProtocol,
    contacts: List<Contact>,
    overrideContactIds: Set<String>?,
): Pair<List<TraceroutePathRaw>, List<Float?>> {
    // Builds the local node, each route hop and then the target, with one SNR per hop plus the
    // target's, so snrs holds exactly one entry per segment. Example: hops H1 and H2 give points
    // local, H1, H2, target and SNRs H1, H2, targetSnr; each value belongs to the segment arriving
    // at that point.
    val raw = mutableListOf<TraceroutePathRaw>()
    val snrs = mutableListOf<Float?>()
    // Start: our own position.
    raw.add(TraceroutePathRaw(nodeShortName, contact?.position, contact))
    // Intermediate hops in the order they were traversed.
    for (hop in traceroute.routeHops) {
        // This loop variable named contact shadows the parameter; the start entry above uses the
        // parameter.
        val contact = hopContact(protocol, contacts, overrideContactIds, hop.hexId)
        raw.add(TraceroutePathRaw(hopLabel(protocol, contacts, overrideContactIds, hop.hexId), contact?.position, contact))
        snrs.add(hop.snrDb)
    }
    // End: the target we traced towards.
    val targetContact = resolveContactById(contacts, traceroute.toContactId)
    // The target is looked up by id among all contacts, not through the hop resolver.
    raw.add(TraceroutePathRaw(endpointLabel(targetContact, traceroute.toContactId), targetContact?.position, targetContact))
    snrs.add(traceroute.targetSnr)
    return Pair(raw, snrs)
}

private fun returnRaw(
    traceroute: ChatItem.Traceroute,
    nodeShortName: String,
    contact: Contact?,
    contacts: List<Contact>,
    protocol: NodeProtocol,
    overrideContactIds: Set<String>?,
    closest: ChatItem.Traceroute = traceroute,
): Pair<List<TraceroutePathRaw>, List<Float?>> {
    // Builds the target, the back hops of closest and the local node, with the back hops' SNRs and
    // closest.rxSnr on the final segment into the local node. Target id, hops and final SNR all
    // come from closest.
    val raw = mutableListOf<TraceroutePathRaw>()
    val snrs = mutableListOf<Float?>()
    // Start: the target (the node that answered our traceroute).
    val targetContact = resolveContactById(contacts, closest.toContactId)
    raw.add(TraceroutePathRaw(endpointLabel(targetContact, closest.toContactId), targetContact?.position, targetContact))
    for (hop in closest.routeBackHops) {
        // This loop variable shadows the contact parameter; the local entry after the loop uses
        // the parameter again, since the loop variable is out of scope there.
        val contact = hopContact(protocol, contacts, overrideContactIds, hop.hexId)
        raw.add(TraceroutePathRaw(hopLabel(protocol, contacts, overrideContactIds, hop.hexId), contact?.position, contact))
        snrs.add(hop.snrDb)
    }
    // End: our own position.
    raw.add(TraceroutePathRaw(nodeShortName, contact?.position, contact))
    snrs.add(closest.rxSnr)
    return Pair(raw, snrs)
}

private fun inboundRaw(
    traceroute: ChatItem.Traceroute,
    nodeShortName: String,
    contact: Contact?,
    contacts: List<Contact>,
    protocol: NodeProtocol,
    overrideContactIds: Set<String>?,
): Pair<List<TraceroutePathRaw>, List<Float?>> {
    // Same shape as outboundRaw in reverse direction: the sender first, then the route hops, then
    // the local node, with rxSnr on the final segment.
    val raw = mutableListOf<TraceroutePathRaw>()
    val snrs = mutableListOf<Float?>()
    // Start: the remote sender.
    val senderContact = resolveContactById(contacts, traceroute.fromContactId)
    // The sender is found by fromContactId; with no match the label still comes from the id.
    raw.add(TraceroutePathRaw(endpointLabel(senderContact, traceroute.fromContactId), senderContact?.position, senderContact))
    // Intermediate hops.
    for (hop in traceroute.routeHops) {
        val contact = hopContact(protocol, contacts, overrideContactIds, hop.hexId)
        raw.add(TraceroutePathRaw(hopLabel(protocol, contacts, overrideContactIds, hop.hexId), contact?.position, contact))
        snrs.add(hop.snrDb)
    }
    // End: our own position.
    raw.add(TraceroutePathRaw(nodeShortName, contact?.position, contact))
    snrs.add(traceroute.rxSnr)
    return Pair(raw, snrs)
}

/** Midpoint of two points standing for the same node; keeps [a]'s label and resolution. */
private fun mergePoints(a: TracePathPoint, b: TracePathPoint): TracePathPoint =
    a.copy(
        lat = (a.lat + b.lat) / 2.0,
        lon = (a.lon + b.lon) / 2.0,
        isInterpolated = a.isInterpolated && b.isInterpolated,
        contact = a.contact ?: b.contact,
    )

/**
 * Build the [TraceroutePath]s for a traceroute event.
 *
 * Round trips (`toContactId != null`) yield an outbound leg (local node → hops →
 * target, solid, [outboundColorArgb]) and a return leg (target → back hops → local
 * node, dashed, [returnColorArgb]); path discoveries yield only the outbound leg.
 * When both legs are present their shared endpoints are averaged so they meet at
 * the same local node and target dots, and each of [otherReturns] adds a dashed,
 * muted return leg in [mutedColorArgb] anchored to those same dots. The alternative
 * legs are emitted first so they paint under the active ones.
 *
 * Anything else is drawn as a single inbound leg (sender → hops → local node) in
 * [inboundColorArgb].
 *
 * Returns an empty list when fewer than two hops have a known position.
 */
fun buildTraceroutePaths(
    traceroute: ChatItem.Traceroute,
    contacts: List<Contact>,
    nodeProtocol: NodeProtocol,
    localContactId: String?,
    nodeShortName: String,
    outboundColorArgb: Int,
    returnColorArgb: Int,
    inboundColorArgb: Int,
    restrictToContactIds: Set<String>? = null,
    /**
     * Alternative observed return routes to the same target. Each yields an extra
     * muted return leg in [mutedColorArgb].
     */
    otherReturns: List<ChatItem.Traceroute> = emptyList(),
    mutedColorArgb: Int = 0,
): List<TraceroutePath> {
    // Finds the local node's contact from these inputs; it supplies the position and avatar of the
    // local endpoint in every leg.
    val local = resolveLocalContact(
        contacts,
        localContactId,
        nodeShortName,
        restrictToContactIds,
    )

    // A target id marks a round trip or a path discovery; without one the event is drawn as an
    // inbound leg.
    val isRoundTrip = traceroute.toContactId != null

    // phases, colors and dashes are parallel lists indexed by leg.
    val phases: List<Pair<List<TraceroutePathRaw>, List<Float?>>>
    val colors: List<Int>
    val dashes: List<Boolean>

    if (isRoundTrip) {
        if (traceroute.isPathDiscovery) {
            // Path discovery: outbound leg only.
            phases = listOf(
                outboundRaw(
                    nodeShortName,
                    local,
                    traceroute,
                    nodeProtocol,
                    contacts,
                    restrictToContactIds,
                ),
            )
            colors = listOf(outboundColorArgb)
            dashes = listOf(false)
        } else {
            // Round trip: outbound and return legs.
            val outbound = outboundRaw(
                nodeShortName,
                local,
                traceroute,
                nodeProtocol,
                contacts,
                restrictToContactIds,
            )
            // traceroute is passed explicitly as closest, so the active return leg uses this
            // event's own back hops.
            val returnData = returnRaw(
                traceroute,
                nodeShortName,
                local,
                contacts,
                nodeProtocol,
                restrictToContactIds,
                traceroute,
            )
            phases = listOf(outbound, returnData)
            colors = listOf(outboundColorArgb, returnColorArgb)
            dashes = listOf(false, true)
        }
    } else {
        phases = listOf(
            inboundRaw(traceroute, nodeShortName, local, contacts, nodeProtocol, restrictToContactIds),
        )
        colors = listOf(inboundColorArgb)
        dashes = listOf(false)
    }

    // Nothing to draw without at least two positioned hops.
    val allRaw = phases.flatMap { it.first }
    // Counts positioned entries over all legs combined, so in a round trip the local node and the
    // target, present in both legs, count once per leg.
    if (allRaw.count { it.pos != null } < 2) return emptyList()

    val paths = mutableListOf<TraceroutePath>()
    // Each leg is resolved on its own, so a hop without a position is placed only from the known
    // hops of its own leg.
    phases.forEachIndexed { phaseIdx, (phaseRaw, phaseSnrs) ->
        val positions = resolvePositions(phaseRaw.map { it.pos })
        // A dropped leg does not shift colors or dashes, which stay keyed by phaseIdx.
        if (positions.size < 2) return@forEachIndexed
        // Position i is paired with raw hop i, so the resolved list must not be longer than the
        // raw one.
        val points = positions.mapIndexed { i, (lat, lon, interp) ->
            TracePathPoint(
                label = phaseRaw[i].label,
                lat = lat,
                lon = lon,
                isInterpolated = interp,
                contact = phaseRaw[i].contact,
            )
        }
        paths.add(
            TraceroutePath(
                points = points,
                snrs = phaseSnrs,
                colorArgb = colors[phaseIdx],
                dashed = dashes[phaseIdx],
            ),
        )
    }

    // Merging runs only when both legs survived; if either was dropped, the remaining leg is
    // returned as it is and otherReturns is not used.
    if (isRoundTrip && paths.size == 2) {
        // Average the endpoints the two legs share so they meet at the same dots.
        val outPoints = paths[0].points.toMutableList()
        val retPoints = paths[1].points.toMutableList()
        // The outbound leg starts and the return leg ends at the local node.
        val mergedLocal = mergePoints(outPoints.first(), retPoints.last())
        // The same object goes into both lists, so the legs meet at identical coordinates, and the
        // outbound point's label and resolution win.
        outPoints[0] = mergedLocal
        retPoints[retPoints.lastIndex] = mergedLocal
        // The outbound leg ends and the return leg starts at the target.
        val mergedTarget = mergePoints(outPoints.last(), retPoints.first())
        // The target keeps the outbound point's label, and takes the return point's contact only
        // when the outbound point has none.
        outPoints[outPoints.lastIndex] = mergedTarget
        retPoints[0] = mergedTarget

        val activePaths = listOf(
            paths[0].copy(points = outPoints),
            paths[1].copy(points = retPoints),
        )

        // Additional alternative return legs: each alternative's `routeBackHops`,
        // drawn muted so the active return stays primary.
        val alternatePaths = mutableListOf<TraceroutePath>()
        for (alt in otherReturns) {
            // Each alternative goes through returnRaw with alt as closest, so its target id, back
            // hops and rxSnr all come from alt.
            val (altRaw, altSnrs) = returnRaw(
                traceroute,
                nodeShortName,
                local,
                contacts,
                nodeProtocol,
                restrictToContactIds,
                alt,
            )
            val altPositions = resolvePositions(altRaw.map { it.pos })
            // Alternatives skip the two-known-positions check above; only the resolved length
            // matters.
            if (altPositions.size < 2) continue
            val altPoints = altPositions.mapIndexed { i, (lat, lon, interp) ->
                TracePathPoint(
                    label = altRaw[i].label,
                    lat = lat,
                    lon = lon,
                    isInterpolated = interp,
                    contact = altRaw[i].contact,
                )
            }.toMutableList()
            // Anchor the shared endpoints to the active merged points so the
            // alternative closes on the same target and local node dots.
            altPoints[0] = mergedTarget
            // Both ends are replaced by the merged active points, labels and contacts included, so
            // the alternative's own endpoint positions are discarded.
            altPoints[altPoints.lastIndex] = mergedLocal
            // Alternatives carry one SNR per segment from returnRaw, but updateMap draws no chips
            // for muted paths.
            alternatePaths.add(
                TraceroutePath(
                    points = altPoints,
                    snrs = altSnrs,
                    colorArgb = mutedColorArgb,
                    dashed = true,
                    muted = true,
                ),
            )
        }

        // Alternatives first (under), active last (over).
        return alternatePaths + activePaths
    }

    return paths
}

/**
 * Same fallback chain as endpointLabel for a non-null id, so it never yields "?".
 */
private fun meshEndpointLabel(contact: Contact?, peerId: String): String =
    contact?.let { shortContactLabel(it) }
        ?: Contact.unknownRepeaterLabelOrNull(peerId)
        ?: ("!" + peerId.substringAfterLast(":"))

/**
 * Build the paths for a received MeshCore [Message] from its [Message.pathNodeIds].
 *
 * Shape:
 *  - Inbound leg: sender → hops → local node, solid, in [inboundColorArgb]. Only its
 *    last segment carries an SNR (the message's own).
 *  - Other legs: for each chain in [otherPaths], sender → that chain's hops → local
 *    node, dashed and muted in [mutedColorArgb], sharing the inbound leg's endpoints.
 *    These are emitted FIRST so they paint UNDER the inbound leg.
 *
 * @param message         The received MeshCore message.
 * @param contacts        Full contact list for the sender lookup.
 * @param localContact    The local node's own contact record (for its position).
 * @param localLabel      Short display label for the local node endpoint.
 * @param inboundColorArgb Colour for the inbound leg.
 * @param otherPaths      Other candidate hop chains; each yields a muted leg.
 * @param mutedColorArgb  Colour for each other leg.
 * @param resolveOther    Resolves a candidate's hops to [MeshCoreHopResolution]s, in order.
 * @return A list of [TraceroutePath] (other legs first, then inbound) ready for render,
 *   or an empty list when there is insufficient position data.
 */
fun buildMeshCorePathPaths(
    message: Message,
    contacts: List<Contact>,
    /** Resolution for each of [Message.pathNodeIds], by index. Its best contact places
     *  the hop, and it is kept on the point so the caller's `onMarkerClick` can offer
     *  a picker for ambiguous hops. */
    hopResolutions: List<MeshCoreHopResolution>,
    localContact: Contact?,
    localLabel: String,
    inboundColorArgb: Int,
    /** APRS hops by index; where present they take the place of the matching path node. */
    aprsHops: List<AprsPathHop> = emptyList(),
    otherPaths: List<List<String>> = emptyList(),
    mutedColorArgb: Int = 0,
    resolveOther: (List<String>) -> List<MeshCoreHopResolution> = { emptyList() },
): List<TraceroutePath> {
    // Without path nodes nothing is drawn, even when the sender and local positions are known.
    if (message.pathNodeIds.isEmpty()) return emptyList()

    // The sender is matched by exact id; endpoints never go through a hop resolver.
    val sender = contacts.firstOrNull { it.id == message.fromContactId }
    val senderLabel = meshEndpointLabel(sender, message.fromContactId)

    // A hop before position resolution.
    data class Raw(
        val label: String,
        val pos: GeoPosition?,
        val contact: Contact?,
        val hopResolution: MeshCoreHopResolution? = null,
    )

    val hopsList = mutableListOf<Raw>()
    // Point 0 is the sender and the local node is appended last, so index k in pathNodeIds becomes
    // point k + 1.
    hopsList.add(Raw(senderLabel, sender?.position, sender))
    message.pathNodeIds.forEachIndexed { index, hexId ->
        val aprsHop = aprsHops.getOrNull(index)
        // An APRS hop at the same index replaces the path node entirely: its callsign is the label
        // and its contact gives the position. No resolution is kept, so it never counts as
        // ambiguous or shows ×N.
        if (aprsHop != null) {
            hopsList.add(Raw(aprsHop.callsign, aprsHop.contact?.position, aprsHop.contact))
        } else {
            val resolution = hopResolutions.getOrNull(index)
            // The best contact places the hop; with no resolution at this index the hop has no
            // position and is left to interpolation.
            val resolvedContact = resolution?.bestContact
            hopsList.add(
                Raw(
                    label = hexId.uppercase(),
                    pos = resolvedContact?.position,
                    contact = resolvedContact,
                    hopResolution = resolution,
                ),
            )
        }
    }
    hopsList.add(Raw(localLabel, localContact?.position, localContact))

    val positions = resolvePositions(hopsList.map { it.pos })
    // Fewer than two resolved positions means there is nothing to draw.
    if (positions.size < 2) return emptyList()
    // Positions pair with raw hops by index, which carries each hop's resolution onto its point
    // for the tap handler.
    val places = positions.mapIndexed { i, (lat, lon, interp) ->
        TracePathPoint(hopsList[i].label, lat, lon, interp, hopsList[i].contact, hopsList[i].hopResolution)
    }
    // One slot per segment, all null except the last, which holds the message's SNR for the final
    // hop into the local node. Example: two path nodes give four points and SNRs null, null, snr;
    // max keeps the size at zero for a single point.
    val snrs = arrayOfNulls<Float>(max(places.size - 1, 0)).toMutableList()
    if (snrs.isNotEmpty()) snrs[snrs.size - 1] = message.snr

    val inbound = TraceroutePath(
        points = places,
        snrs = snrs,
        colorArgb = inboundColorArgb,
        dashed = false,
    )

    // Shared endpoints so every leg closes on the same sender/local dots.
    val senderPoint = places.first()
    // senderPoint and localPoint are the resolved, possibly interpolated endpoints; every other
    // leg reuses them.
    val localPoint = places.last()

    val otherLegs = mutableListOf<TraceroutePath>()
    for (other in otherPaths) {
        // The resolver is called once per chain; its results are read by index, and a missing
        // entry leaves that hop without a position.
        val resolutions = resolveOther(other)
        val legRaw = buildList {
            // The endpoint entries carry the contacts' own positions only so this leg's hops can
            // be placed between them; both ends are overwritten below.
            add(Raw(senderPoint.label, senderPoint.contact?.position, senderPoint.contact))
            other.forEachIndexed { j, hexId ->
                val bestContact = resolutions.getOrNull(j)?.bestContact
                // Points on other legs keep no resolution, so taps on them are never treated as
                // ambiguous and they show no ×N suffix.
                add(Raw(hexId.uppercase(), bestContact?.position, bestContact))
            }
            add(Raw(localPoint.label, localPoint.contact?.position, localPoint.contact))
        }
        val legRes = resolvePositions(legRaw.map { it.pos })
        if (legRes.size < 2) continue
        val legPlaces = legRes.mapIndexed { i, (lat, lon, interp) ->
            TracePathPoint(legRaw[i].label, lat, lon, interp, legRaw[i].contact)
        }.toMutableList()
        // Reusing the same point objects puts both ends exactly on the inbound leg's dots.
        legPlaces[0] = senderPoint
        legPlaces[legPlaces.lastIndex] = localPoint
        // Every segment of another leg gets a null SNR, and being muted it draws no chips anyway.
        otherLegs.add(
            TraceroutePath(
                points = legPlaces,
                snrs = arrayOfNulls<Float>(legPlaces.size - 1).toList(),
                colorArgb = mutedColorArgb,
                dashed = true,
                muted = true,
            ),
        )
    }

    // Other legs first (painted UNDER), inbound last (painted OVER).
    return otherLegs + inbound
}

// ---------------------------------------------------------------------------
// Bitmap rendering helpers
// ---------------------------------------------------------------------------

/**
 * Render a [Contact]'s avatar (palette colour with its hue/saturation/brightness
 * shifts, light or dark text, infrastructure style) as a map marker bitmap.
 *
 * Contacts without a palette colour get a light grey fill and [neutralStrokeArgb] text.
 * The stroke is always [neutralStrokeArgb].
 */
fun buildEndpointAvatarBitmap(
    contact: Contact,
    neutralStrokeArgb: Int,
    density: Float,
): Bitmap {
    // A negative palette index means the contact has no palette colour.
    val idx = contact.avatarColorIndex
    val fillArgb = if (idx >= 0) {
        shiftAvatarColor(
            avatarBackgroundColors[idx],
            contact.avatarHueShift,
            contact.avatarSaturationShift,
            contact.avatarBrightnessShift,
        ).toArgb()
    } else {
        0xFFCCCCCC.toInt()
    }
    val textArgb = when {
        idx < 0 -> neutralStrokeArgb
        // Palette entries listed in avatarLightTextIndices get white text; every other palette
        // entry gets black.
        idx in avatarLightTextIndices -> 0xFFFFFFFF.toInt()
        else -> 0xFF000000.toInt()
    }
    val avatarArgb = neutralStrokeArgb
    // The category reaches renderAvatarBitmap only as this flag.
    val isInfrastructure = contact.category == ContactCategory.INFRASTRUCTURE
    return renderAvatarBitmap(
        contact.avatarLabel,
        fillArgb,
        avatarArgb,
        0,
        textArgb,
        density,
        isInfrastructure,
        false,
    )
}

/**
 * Node dot: a filled circle with a hop-name label pill above it.
 *
 * @param density Screen-density scale factor.
 * @param matchCount When > 1, the label gets a `×N` suffix and the fill, stroke and
 *   label border turn orange so an ambiguous hop reads at a glance. `1` keeps the
 *   single-best rendering.
 */
fun makeNodeBitmap(
    label: String,
    isInterpolated: Boolean,
    fillArgb: Int,
    strokeArgb: Int,
    labelArgb: Int,
    labelBgArgb: Int,
    density: Float,
    matchCount: Int = 1,
): Bitmap {
    val isAmbiguous = matchCount > 1
    // Example: label "A1" with matchCount 3 becomes "A1 ×3"; a count of 0 or 1 keeps the plain
    // label.
    val labelText = if (isAmbiguous) "$label ×$matchCount" else label
    // Ambiguous nodes get an orange fill and stroke.
    val effectiveStrokeArgb = if (isAmbiguous) 0xFFFF9500.toInt() else strokeArgb
    // An ambiguous hop's fill becomes the orange accent, but an interpolated dot stays unfilled
    // whatever its count.
    val effectiveFillArgb = if (isAmbiguous) 0xFFFF9500.toInt() else fillArgb
    val dotRadiusPx = 5f * density
    // One paint both measures and draws the label, so the pill width matches the rendered text.
    val labelPickPaint = Paint().apply {
        isAntiAlias = true
        color = labelArgb
        textSize = 10f * density
        textAlign = Paint.Align.CENTER
    }
    // Adds 4 dp of padding on each side of the measured text.
    val labelWidthPx = labelPickPaint.measureText(labelText) + 8f * density
    val labelHeightPx = 12f * density
    val gapPx = 2f * density
    val strokeWidthPx = 1.6f * density
    // The width fits the wider of dot-plus-gap and label pill, truncated and plus one pixel; the
    // height stacks the dot, the pill and 4 dp of spacing. Example at density 2 with 40 px of
    // text: the pill is 56 px wide and the bitmap 57 by 53 px.
    val totalWidth = maxOf(dotRadiusPx * 2f + gapPx, labelWidthPx).toInt() + 1
    val totalHeight = (dotRadiusPx * 2f + labelHeightPx + 4f * density).toInt() + 1

    val bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // cx centres both the pill and the dot horizontally.
    val cx = totalWidth / 2f
    val dotStrokeArgb = effectiveStrokeArgb

    val paint = Paint().apply {
        isAntiAlias = true
    }

    // 1. Draw the label "pill" background
    val bgHeight = labelHeightPx
    paint.color = labelBgArgb
    paint.style = Paint.Style.FILL

    // The pill fills the top labelHeightPx rows; in the example above, rows 0 to 24.
    val bgRect = RectF(
        cx - labelWidthPx / 2f,
        0f,
        cx + labelWidthPx / 2f,
        bgHeight,
    )
    canvas.drawRoundRect(bgRect, 3f * density, 3f * density, paint)

    // Thin orange border on the label when ambiguous.
    if (isAmbiguous) {
        val accentBorder = Paint().apply {
            isAntiAlias = true
            color = 0xFFFF9500.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 1f * density
        }
        canvas.drawRoundRect(bgRect, 3f * density, 3f * density, accentBorder)
    }

    // 2. Draw the label text
    canvas.drawText(labelText, cx, bgHeight - 3f * density, labelPickPaint)

    // 3. Draw the Node circle near the bottom edge
    val circleCenterY = totalHeight - dotRadiusPx - 1f * density

    // The dot's centre sits its radius plus 1 dp above the bottom: in the example at 53 − 10 − 2 =
    // 41 px, so its lower edge is 2 px above the bottom-anchored point.
    val circleFillPaint = Paint().apply {
        isAntiAlias = true
        color = if (isInterpolated) Color.TRANSPARENT else effectiveFillArgb
        style = Paint.Style.FILL
    }

    val circleStrokePaint = Paint().apply {
        isAntiAlias = true
        color = dotStrokeArgb
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        if (isInterpolated) {
            // Dashes are 2.5 dp on and 2 dp off, which marks the position as interpolated.
            pathEffect = DashPathEffect(floatArrayOf(2.5f * density, gapPx), 0f)
        }
    }

    // The fill is drawn before the stroke, so the outline stays on top.
    canvas.drawCircle(cx, circleCenterY, dotRadiusPx, circleFillPaint)
    canvas.drawCircle(cx, circleCenterY, dotRadiusPx, circleStrokePaint)

    return bitmap
}

/**
 * Tiny SNR bar-signal label drawn at the midpoint of a path segment.
 *
 * The bars describe the SNR; with [showValue] the exact dB value is printed next to them.
 *
 * [density] is the screen-density scale factor.
 */
fun makeSnrBarsBitmap(snr: Float, density: Float, showValue: Boolean = false): Bitmap {
    val cornerRadius  = 2f * density
    val barWidth      = 10f * density
    val barHeight     = 8f * density
    val textSizePx    = 10f * density
    val hPadding      = 2f * density
    val labelGapPx    = 3f * density

    // "tnum" asks for tabular figures, so every digit takes the same width.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color      = Color.argb(220, 0, 0, 0)
        textSize   = textSizePx
        fontFeatureSettings = "tnum"
    }

    val labelText: String? = if (showValue) {
        // Locale.US keeps a dot as the decimal separator, with one decimal place, so -7.5 prints
        // as "-7.5 dB".
        String.format(Locale.US, "%.1f dB", snr)
    } else {
        null
    }
    val labelWidth = if (labelText != null) paint.measureText(labelText) + labelGapPx else 0f
    // Full text height from ascent to descent; zero when no value is shown.
    val descentDiff = if (labelText != null) paint.fontMetrics.run { descent - ascent } else 0f
    // Example at density 2 without a value: the width is 4 + 4 + 20 = 28 px and the height 8 +
    // max(16, 0) = 24 px. The 10 by 8 px minimums take over only at low densities.
    val bitmapWidth  = maxOf((hPadding * 2 + barWidth + labelWidth).toInt(), 10)
    val bitmapHeight = maxOf((hPadding * 2 + max(barHeight, descentDiff)).toInt(), 8)
    val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Light overlay background
    val bgPaint = Paint().apply {
        isAntiAlias = true
        color = Color.argb(170, 255, 255, 255)
        style = Paint.Style.FILL
    }
    val borderPaint = Paint().apply {
        isAntiAlias = true
        color = Color.argb(60, 0, 0, 0) // subtle outline
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
    }
    // Inset by half the stroke width, so the border is not clipped at the bitmap edges.
    val fullRect = RectF(
        borderPaint.strokeWidth / 2,
        borderPaint.strokeWidth / 2,
        bitmapWidth.toFloat() - borderPaint.strokeWidth / 2,
        bitmapHeight.toFloat() - borderPaint.strokeWidth / 2,
    )
    // Background first, then border, so the outline sits on top.
    canvas.drawRoundRect(fullRect, cornerRadius, cornerRadius, bgPaint)
    canvas.drawRoundRect(fullRect, cornerRadius, cornerRadius, borderPaint)

    canvas.save()
    // The bars draw at the origin of a shifted canvas: hPadding in from the left and centred
    // vertically, 4 px down in the example above.
    canvas.translate(hPadding, (bitmapHeight - barHeight) / 2f)

    drawSnrBarsNative(canvas, snr, barWidth, barHeight)

    // Restoring undoes the shift, so the text below is placed in bitmap coordinates.
    canvas.restore()

    if (labelText != null) {
        val textX = hPadding + barWidth + labelGapPx
        // The baseline is the middle minus the mean of ascent and descent, which centres the
        // ascent-to-descent box on the bitmap's middle row.
        val textY = bitmapHeight / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        canvas.drawText(labelText, textX, textY, paint)
    }

    return bitmap
}

// ---------------------------------------------------------------------------
// Map helpers
// ---------------------------------------------------------------------------

/** Offset (in degrees of lat, lon) perpendicular to the segment [a]→[b], scaled by [density]. */
private fun perpendicularNudge(a: TracePathPoint, b: TracePathPoint, density: Float): Pair<Double, Double> {
    val dLat = b.lat - a.lat
    val dLon = b.lon - a.lon
    val avgLat = (a.lat + b.lat) / 2.0
    // Longitude is scaled by the cosine of the mean latitude, so both axes are measured in similar
    // units; the 0.01 floor keeps the later division from blowing up near the poles.
    val cosLat = max(cos(Math.toRadians(avgLat)), 0.01)
    // The 1e-9 floor avoids dividing by zero for coincident points, which then get no nudge.
    val len = max(hypot(dLat, dLon * cosLat), 1e-9)
    // That is 0.0002 degrees per density unit, so the nudge is 0.0004 degrees at density 2.
    val offsetDeg = density * 0.0004 / 2.0
    // Turns the scaled direction a quarter turn and converts the longitude part back to degrees,
    // always to the right of a→b, so the two directions of one corridor land on opposite sides.
    // Example: from 0, 0 to 0, 1 at density 2 gives −0.0004 latitude and 0 longitude, just south
    // of an eastward segment.
    return Pair(-dLon * cosLat / len * offsetDeg, dLat / len * offsetDeg / cosLat)
}

/**
 * Grows the box on every side by fraction of its span, with at least 0.001 degrees, so a
 * single-point box still has an area. Example: latitudes 10 to 12 and longitudes 20 to 24 with
 * 0.25 become 9.5 to 12.5 and 19 to 25.
 */
fun padBox(box: BoundingBox, fraction: Double): BoundingBox {
    val latPad = max((box.latNorth - box.latSouth) * fraction, 0.001)
    val lonPad = max((box.lonEast - box.lonWest) * fraction, 0.001)
    return BoundingBox(box.latNorth + latPad, box.lonEast + lonPad, box.latSouth - latPad, box.lonWest - lonPad)
}
