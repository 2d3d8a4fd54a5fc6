/*
 * Shows learned routes on an osmdroid map inside Compose: a spinner while the map is null, a hint
 * when it has no nodes, otherwise a MapView with one arrowed chain per link, SNR chips beside
 * measured links and a marker per node. A remembered RoutesMapState keeps the built overlays,
 * paired with their link or node, so a rebuild happens only when the render key changes. A tap is
 * hit-tested in screen pixels against every link to toggle a selection, and applyHighlight then
 * changes only the alpha or dimming of the existing overlays. The camera is fitted to the nodes
 * once per remembered state.
 */
package chat.ramble.android.ui.component

import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import chat.ramble.android.ui.util.applyMapTileStyle
import chat.ramble.android.ui.util.installPanInterceptGuard
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.relay.PathFlowMap
import chat.ramble.domain.relay.PathFlowMapLink
import chat.ramble.domain.relay.PathFlowMapNode
import chat.ramble.domain.relay.PathFlowNodeKind
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Map view of the learned routes: a spinner while the map is loading, a hint when
 * no node has a position, otherwise the osmdroid map with links, SNR chips and nodes.
 */
@Composable
fun PathFlowMapPane(
    map: PathFlowMap?,
    modifier: Modifier = Modifier,
) {
    if (map == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // Returning here means PathFlowMapView is only reached with at least one node, which the
    // bounding-box fit over all nodes relies on.
    if (map.nodes.isEmpty()) {
        Column(
            modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Outlined.Map,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = "Not enough positions to place these routes on a map.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
        return
    }
    PathFlowMapView(map, modifier)
}

/**
 * The osmdroid-backed map. A tap near a link selects it (tapping it again, or away
 * from every link, clears the selection); the selection dims everything outside
 * [PathFlowMap.highlightFor]. Overlays are only rebuilt when [renderKey] or the
 * theme colors change, and the camera is fitted to the nodes once.
 */
@Composable
private fun PathFlowMapView(
    map: PathFlowMap,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // Theme colors are read here in composition because the AndroidView lambdas are not
    // composable; surface and labelColor also go into the render key, so a theme switch rebuilds
    // the overlays.
    val surface = MaterialTheme.colorScheme.surface.toArgb()
    val onSurface = MaterialTheme.colorScheme.onSurface.toArgb()
    val labelColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val translucentSurface = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f).toArgb()
    val inbound = SANKEY_INBOUND_COLOR.toArgb()
    val outbound = SANKEY_OUTBOUND_COLOR.toArgb()

    // Survives recomposition, so the overlays built in one update pass can be dimmed in later
    // passes without being rebuilt.
    val state = remember { RoutesMapState() }

    // Compose state read inside update, so writing it from the tap handler reruns update, which
    // then calls applyHighlight with the new value.
    var selectedKey by remember { mutableStateOf<String?>(null) }

    AndroidView(
        modifier = modifier.fillMaxSize().clipToBounds(),
        factory = { ctx ->
            MapView(ctx).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                applyMapTileStyle(this)
                installPanInterceptGuard(this)
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)
            }
        },
        onRelease = { view -> view.onDetach() },
        update = { view ->
            val key = "${renderKey(map)}|$surface|$labelColor"
            if (state.renderKey != key) {
                // The key is stored before the rebuild, so the next update with the same map and
                // colors skips straight to applyHighlight.
                state.renderKey = key
                // The overlays and the three state lists are cleared together so that
                // applyHighlight never touches a marker or chain that is no longer on the view.
                view.overlays.clear()
                state.chains.clear()
                state.chips.clear()
                state.markers.clear()

                val nodeById = map.nodes.associateBy { it.id }

                // Added first so the markers drawn above it get the taps on themselves.
                view.overlays.add(
                    MapEventsOverlay(
                        object : MapEventsReceiver {
                            // Toggles the selection: with link A selected, a tap near A clears it,
                            // a tap near B selects B, and a tap farther than the cutoff from every
                            // link clears it.
                            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                                val link = view.nearestLink(map, p, density)
                                selectedKey = if (link != null && link.key != selectedKey) link.key else null
                                // Returning true consumes every confirmed single tap that reaches
                                // this overlay.
                                return true
                            }

                            override fun longPressHelper(p: GeoPoint): Boolean = false
                        },
                    ),
                )

                // One arrowed chain per link: gray when stale, otherwise colored by direction.
                for (link in map.links) {
                    // A link whose endpoint id has no node is skipped, so state.chains can hold
                    // fewer entries than map.links.
                    val a = nodeById[link.fromId] ?: continue
                    val b = nodeById[link.toId] ?: continue
                    // Staleness is checked first, so a stale outbound link is still gray.
                    val color =
                        if (link.stale) {
                            android.graphics.Color.GRAY
                        } else if (link.direction == PathDirection.OUTBOUND) {
                            outbound
                        } else {
                            inbound
                        }
                    val chain =
                        TriangleChainOverlay(
                            listOf(GeoPoint(a.latitude, a.longitude), GeoPoint(b.latitude, b.longitude)),
                            color,
                            density * 9f,
                            density * 4f,
                            density * 5f,
                        )
                    view.overlays.add(chain)
                    // The link is kept with its overlay because applyHighlight matches chains by
                    // link key.
                    state.chains.add(link to chain)
                }

                // SNR chips beside the links that carry a measurement.
                for (link in map.links) {
                    // Links without an SNR value get no chip, so state.chips only has keys of
                    // measured links.
                    val snr = link.snrDb ?: continue
                    val a = nodeById[link.fromId] ?: continue
                    val b = nodeById[link.toId] ?: continue
                    val chip =
                        Marker(view).apply {
                            // Placed just off the link's midpoint rather than on it, so the chip
                            // does not cover the chain.
                            position = chipPoint(a, b)
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                            icon = BitmapDrawable(context.resources, makeSnrBarsBitmap(snr, density, true))
                            infoWindow = null
                            // Returning false leaves the tap unhandled by this marker and skips
                            // osmdroid's default click behaviour of opening an info window.
                            setOnMarkerClickListener { _, _ -> false }
                        }
                    view.overlays.add(chip)
                    state.chips.add(link.key to chip)
                }

                // Node markers last so they draw on top: contacts and the local node
                // as avatars, everything else as labelled pins.
                for (node in map.nodes) {
                    // Only contact and local nodes that actually carry a contact get an avatar; a
                    // local node without one falls through to a pin.
                    val contact = if (node.kind == PathFlowNodeKind.CONTACT || node.kind == PathFlowNodeKind.LOCAL) node.contact else null
                    val bitmap =
                        if (contact != null) {
                            buildEndpointAvatarBitmap(contact, onSurface, density)
                        } else {
                            // An empty label on the local node becomes "You"; interpolated nodes
                            // get onSurface as their accent instead of the inbound color.
                            makeNodeBitmap(
                                if (node.kind == PathFlowNodeKind.LOCAL && node.label.isEmpty()) "You" else node.label,
                                node.isInterpolated,
                                surface,
                                if (node.isInterpolated) onSurface else inbound,
                                labelColor,
                                translucentSurface,
                                density,
                            )
                        }
                    Marker(view).apply {
                        position = GeoPoint(node.latitude, node.longitude)
                        // An avatar is centered on its position, a pin stands on it.
                        setAnchor(Marker.ANCHOR_CENTER, if (contact != null) Marker.ANCHOR_CENTER else Marker.ANCHOR_BOTTOM)
                        icon = BitmapDrawable(context.resources, bitmap)
                        infoWindow = null
                        setOnMarkerClickListener { _, _ -> false }
                    }.apply { view.overlays.add(this); state.markers.add(node.id to this) }
                }

                // didFit lives in the remembered state, so later rebuilds caused by map changes
                // leave the camera where the user moved it.
                if (!state.didFit) {
                    val pts = map.nodes.map { GeoPoint(it.latitude, it.longitude) }
                    // Posted so the fit runs once the view has been measured.
                    view.post {
                        // padBox(0.25) enlarges the node bounds so edge markers are not cut off,
                        // and the last argument adds a 24 dp border in pixels.
                        view.zoomToBoundingBox(padBox(BoundingBox.fromGeoPoints(pts), 0.25), false, (density * 24f).toInt())
                    }
                    state.didFit = true
                }

                // Drop a selection whose link is no longer on the map.
                if (selectedKey != null && map.links.none { it.key == selectedKey }) {
                    selectedKey = null
                }
            }
            applyHighlight(state, map, selectedKey)
            view.invalidate()
        },
    )
}

/**
 * Dims the chains, chips and node markers outside the selected link's highlight set,
 * in place without rebuilding any overlay. With no selection everything is shown fully.
 */
private fun applyHighlight(
    state: RoutesMapState,
    map: PathFlowMap,
    selectedKey: String?,
) {
    // Null when nothing is selected or the selected key matches no link; null means every overlay
    // is shown at full strength.
    val chainsOf = selectedKey?.let { key -> map.links.firstOrNull { it.key == key }?.let { map.highlightFor(it) } }

    for ((link, chain) in state.chains) {
        chain.dimmed = chainsOf != null && link.key !in chainsOf
    }
    for ((key, chip) in state.chips) {
        // Chips are keyed by link key, so they share the chains' highlight set.
        chip.alpha = if (chainsOf != null && key !in chainsOf) 0.15f else 1f
    }

    // Nodes stay fully visible when they are an endpoint of a highlighted link.
    val highlightedNodes =
        chainsOf?.let { keys ->
            map.links.filter { it.key in keys }.flatMap { listOf(it.fromId, it.toId) }.toSet()
        }
    // Example: with only link A to B highlighted, markers A and B stay at alpha 1 and every other
    // node drops to 0.25.
    for ((id, marker) in state.markers) {
        marker.alpha = if (highlightedNodes != null && id !in highlightedNodes) 0.25f else 1f
    }
}

/**
 * The link whose on-screen segment passes closest to [tap], within a density-scaled
 * cutoff of 22 dp, or null if none is that close.
 */
private fun MapView.nearestLink(
    map: PathFlowMap,
    tap: GeoPoint,
    density: Float,
): PathFlowMapLink? {
    // Nodes are projected at the current zoom and scroll, so the cutoff is a fixed screen distance
    // however far the map is zoomed.
    val pj = projection
    val tapPx = pj.toPixels(tap, null)
    // At density 2.75 the cutoff is 60.5 px.
    val cutoffPx = density * 22f
    val nodeById = map.nodes.associateBy { it.id }
    val screenById =
        nodeById.mapValues { (_, n) ->
            pj.toPixels(GeoPoint(n.latitude, n.longitude), null)
        }
    var bestKey: PathFlowMapLink? = null
    var bestDist = Float.MAX_VALUE
    for (link in map.links) {
        val a = screenById[link.fromId] ?: continue
        val b = screenById[link.toId] ?: continue
        val d = segmentDistance(tapPx.x.toFloat(), tapPx.y.toFloat(), a.x.toFloat(), a.y.toFloat(), b.x.toFloat(), b.y.toFloat())
        // The comparison is strict, so when two links are at the same distance the earlier one in
        // map.links wins.
        if (d < cutoffPx && d < bestDist) {
            bestDist = d
            bestKey = link
        }
    }
    return bestKey
}

/**
 * Distance in pixels from point p to the segment from a to b, not to the infinite line through
 * them.
 */
private fun segmentDistance(
    px: Float,
    py: Float,
    ax: Float,
    ay: Float,
    bx: Float,
    by: Float,
): Float {
    val dx = bx - ax
    val dy = by - ay
    val len2 = dx * dx + dy * dy
    // When both endpoints land on the same pixel the segment is a point, and dividing by len2
    // would fail, so the distance to a is returned.
    if (len2 <= 0f) return hypot((px - ax).toDouble(), (py - ay).toDouble()).toFloat()
    // t is the projection of p onto the segment, clamped to its ends; for a=(0,0), b=(10,0),
    // p=(15,3), t=1.5 clamps to 1 and the result is hypot(5,3), about 5.83.
    val t = (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f)
    return hypot((px - (ax + t * dx)).toDouble(), (py - (ay + t * dy)).toDouble()).toFloat()
}

/**
 * A point just off the middle of a link, offset perpendicular to it. The longitude
 * offset is scaled by the latitude's cosine so the chip keeps its distance from the line.
 */
private fun chipPoint(
    a: PathFlowMapNode,
    b: PathFlowMapNode,
): GeoPoint {
    val midLat = (a.latitude + b.latitude) / 2.0
    val midLon = (a.longitude + b.longitude) / 2.0
    val dLat = b.latitude - a.latitude
    val dLon = b.longitude - a.longitude
    // Clamped at 0.01 so the division by cosLat below stays bounded for points near the poles.
    val cosLat = max(cos(Math.toRadians(midLat)), 0.01)
    val eastWest = dLon * cosLat
    var len = sqrt(dLat * dLat + eastWest * eastWest)
    // Keeps the division finite when both nodes share a position; the offset direction then comes
    // out as zero, so the chip sits on the midpoint.
    if (len < 1e-9) len = 1e-9
    val offsetDeg = 0.0004
    // (eastWest, dLat) rotated by 90° gives the perpendicular (-dLat, eastWest).
    return GeoPoint(midLat - (eastWest / len) * offsetDeg, midLon + (dLat / len) * offsetDeg / cosLat)
}

/**
 * Builds a string that changes whenever anything the overlays are drawn from changes; the caller
 * adds the theme colors to it.
 */
private fun renderKey(map: PathFlowMap): String {
    // Everything the overlays are drawn from, including each node's contact, so a
    // change to any of it rebuilds the overlays.
    val links = map.links.joinToString(";") { "${it.key}/${it.snrDb}/${it.stale}" }
    val nodes =
        map.nodes.joinToString(";") { n ->
            val rendered =
                n.contact?.let { c ->
                    "${c.id}/${c.avatarLabel}/${c.avatarColorIndex}/${c.category}"
                } ?: "-"
            "${n.id}/${n.label}/${n.latitude}/${n.longitude}/${n.isInterpolated}/$rendered"
        }
    // Node positions and contact fields are part of the key, so moving a node or changing an
    // avatar rebuilds every overlay.
    return "$links|$nodes"
}
