/*
 * Renders a channel's nodes as avatar markers on an osmdroid MapView hosted in Compose, together
 * with heard paths, the device's own position and a centre-on-me button. Heard paths, pulses,
 * links and routes go straight into one remembered HeardPathsOverlay, which effects repaint. Nodes
 * flow through updateMarkers on every AndroidView update pass, which compares them against a
 * remembered MapHolder and syncs markers, stack badges, the self dot and a spread-stack overlay.
 * Compose states for zoom bucket, expanded stack, badge visibility and user location are shared by
 * map listeners, click handlers and the update pass, so writing one re-runs the pass. Overlay
 * order matters: the heard overlay goes in first, then markers, and the self dot and spread stack
 * are re-appended each pass to stay on top.
 */
package chat.ramble.android.ui.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import chat.ramble.android.ui.util.applyMapTileStyle
import chat.ramble.android.ui.util.installPanInterceptGuard
import chat.ramble.android.ui.util.shiftAvatarColor
import chat.ramble.android.ui.util.avatarBackgroundColors
import chat.ramble.android.ui.util.avatarLightTextIndices
import chat.ramble.connection.GeoFix
import chat.ramble.connection.LocationProvider
import chat.ramble.domain.model.ChannelMapNode
import chat.ramble.domain.model.ContactCategory
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.HeardPath
import chat.ramble.domain.model.HeardPulse
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.channelMapStackOffset
import chat.ramble.viewmodel.NetworkMapLink
import chat.ramble.viewmodel.NetworkMapPath
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Default zoom for opening and centring; at 14.5 channelBucket gives (true, true), so
 * infrastructure and clients both draw full-size, and badges show because it is at least 13.
 */
private const val CHANNEL_MAP_ZOOM = 14.5
private const val INBOUND_ARGB = 0xFF8C33E6.toInt()

// The viewport a map was last left at, per viewport key, so
// re-entering restores it.
private val savedChannelMapViewports =
    mutableMapOf<String, Pair<GeoPoint, Double>>()

/**
 * Osmdroid map of a channel's nodes. Draws heard paths, pulses,
 * [links] and [routes] through a [HeardPathsOverlay], groups stacked
 * nodes behind badges that spread out on tap, shows the device's own
 * position and offers a centre-on-me button bottom-right.
 */
@Composable
fun ChannelPositionMap(
    // Keys the saved-viewport memory.
    viewportKey: String,
    nodes: List<ChannelMapNode>,
    paths: List<HeardPath>,
    pulses: List<HeardPulse>,
    onMarkerClick: (Contact) -> Unit,
    modifier: Modifier = Modifier,
    // Reported on the first fix and on every refresh after it.
    onUserLocation: (Double, Double) -> Unit = { _, _ -> },
    links: List<NetworkMapLink> = emptyList(),
    // Ring colour per contact id.
    colors: Map<String, Int> = emptyMap(),
    // Contacts drawn selected (and larger when compact).
    selectedIds: Set<String> = emptySet(),
    routes: List<NetworkMapPath> = emptyList(),
    // When set, contacts outside it always draw compact.
    expandedKeys: Set<String>? = null,
    // This contact never draws compact.
    focusedId: String? = null,
    // Keeps the centre-on-me button clear of the navigation bar.
    padNavigationBars: Boolean = false,
) {
    // Only its Resources are used, when building marker and badge drawables in the update pass.
    val context = LocalContext.current
    // Pixels per dp, used to size every bitmap, icon offset and overlay; the heard overlay keeps
    // the value from its first composition.
    val density = LocalDensity.current.density
    // Resolved through Koin; supplies authorization, the current fix and the fresh-fix wait used
    // by the startup effect and the button.
    val locationProvider: LocationProvider = koinInject()
    // Scope tied to this composition, so a centre-on-me request still running is cancelled when
    // the map leaves.
    val mapScope = rememberCoroutineScope()
    // Avatar paint colours from the theme.
    val ringArgb = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f).toArgbInt()
    val fillArgb = MaterialTheme.colorScheme.surfaceContainerLow.toArgbInt()
    val inkArgb = MaterialTheme.colorScheme.onSurface.toArgbInt()
    val haloArgb = MaterialTheme.colorScheme.surface.toArgbInt()
    val selfArgb = MaterialTheme.colorScheme.primary.toArgbInt()
    val badgeArgb = MaterialTheme.colorScheme.primary.toArgbInt()
    val colorScheme = MaterialTheme.colorScheme
    // Shared mutable holder for the MapView, placed markers, badges, spread overlay, self dot and
    // the centred and fallbackPending flags; the factory, update and release callbacks and both
    // location paths read and write it, and centreOn does nothing until the factory has set its
    // map.
    val map = remember { MapHolder() }
    val pathArgb = colorScheme.primary.toArgbInt()
    // Remembered once, so the same instance is added to the MapView in the factory and survives
    // recomposition.
    val heardOverlay = remember { HeardPathsOverlay(density) }
    // These plain fields are rewritten on every recomposition rather than through state, so the
    // overlay only shows new lists on its next invalidate, which the effects below trigger.
    heardOverlay.outboundArgb = pathArgb
    heardOverlay.paths = paths
    heardOverlay.pulses = pulses
    heardOverlay.links = links
    heardOverlay.routes = routes
    // Repaint once whenever links or routes change.
    LaunchedEffect(links, routes) {
        // map.map is null until the factory has run, so a change before the view exists is skipped
        // and the first draw picks the lists up instead.
        map.map?.invalidate()
    }
    // Repaint ticker while there is anything heard to draw: every frame
    // while a pulse runs, every 200ms otherwise; one last repaint when
    // it runs dry.
    LaunchedEffect(paths.isNotEmpty() || pulses.isNotEmpty()) {
        // The effect key is a boolean, so the loop starts when heard data first appears and is not
        // restarted as the lists change; it reads the overlay fields, which recomposition keeps
        // current, to notice when both go empty.
        while (heardOverlay.paths.isNotEmpty() || heardOverlay.pulses.isNotEmpty()) {
            map.map?.invalidate()
            // pulsing() chooses the rate: about 60 repaints a second while a pulse animates, five
            // a second otherwise so path fading still advances.
            delay(if (heardOverlay.pulsing()) 16L else 200L)
        }
        map.map?.invalidate()
    }
    // Click listeners are built once per marker and outlive the composition that made them;
    // reading through this state makes them call the newest onMarkerClick.
    val markerClick = rememberUpdatedState(onMarkerClick)
    // Zoom bucket (infrastructure full, clients full), updated on zoom.
    val bucket = remember { mutableStateOf(channelBucket(CHANNEL_MAP_ZOOM)) }
    // Stack key of the stack currently spread out, if any.
    val expandedStack = remember { mutableStateOf<String?>(null) }
    // The device's own position, drawn as the self dot.
    val userLocation = remember { mutableStateOf<GeoFix?>(null) }
    // Stack badges show only from zoom 13 up.
    val badgesVisible = remember { mutableStateOf(true) }
    // Ask for location, get a fix (waiting for a fresh one if needed),
    // report it and centre on it once; then refresh every 15s.
    LaunchedEffect(Unit) {
        locationProvider.requestAuthorization()
        val fix = locationProvider.currentLocation()
            ?: locationProvider.awaitFreshFix(8000L)
        // Without a fix the map is left as is, and the fallback centring in updateMarkers later
        // moves it to the nodes.
        if (fix != null) {
            userLocation.value = fix
            onUserLocation(fix.latitudeE7 / 1e7, fix.longitudeE7 / 1e7)
            // centred is also set by a restored viewport and by the fallback, so a late first fix
            // never overrides a view the map already has.
            if (!map.centred) {
                map.centred = true
                centreOn(map, fix, animated = false)
            }
        }
        // GeoFix fields are E7 ints; the callback takes degrees.
        while (true) {
            // The periodic refresh only moves the self dot and reports; it never recentres, so the
            // user's panning is kept. A null reading keeps the previous fix, and the loop ends
            // only when the composition leaves.
            delay(15_000L)
            val latest = locationProvider.currentLocation()
            if (latest != null) {
                userLocation.value = latest
                onUserLocation(latest.latitudeE7 / 1e7, latest.longitudeE7 / 1e7)
            }
        }
    }

    // clipToBounds keeps the map's tiles and overlays from drawing outside the box.
    Box(modifier = modifier.clipToBounds()) {
        AndroidView(
            factory = { ctx ->
                MapView(ctx).apply {
                    // Mapnik tiles with multi-touch pinch zoom; applyMapTileStyle and
                    // installPanInterceptGuard then adjust the view before any overlay is added.
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    applyMapTileStyle(this)
                    installPanInterceptGuard(this)
                    // Restore the last pan/zoom for this key, else
                    // open at the default zoom.
                    controller.setZoom(CHANNEL_MAP_ZOOM)
                    // A saved entry overrides the default zoom; bucket and badge visibility are
                    // recomputed for the restored zoom, and centred is set so neither the first
                    // location fix nor the fallback moves the map away from it.
                    savedChannelMapViewports[viewportKey]?.let { (c, z) ->
                        controller.setZoom(z); controller.setCenter(c)
                        bucket.value = channelBucket(z)
                        badgesVisible.value = z >= 13.0
                        map.centred = true
                    }
                    // Remember where the user left the viewport, once
                    // the map has been centred.
                    fun save() {
                        // Guarding on centred stops the default, not-yet-placed view from
                        // overwriting a saved entry; GeoPoint(mapCenter) builds a new point rather
                        // than keeping the view's own.
                        if (map.centred) savedChannelMapViewports[viewportKey] =
                            GeoPoint(mapCenter) to zoomLevelDouble
                    }
                    addMapListener(object : MapListener {
                        override fun onScroll(e: ScrollEvent?): Boolean {
                            save()
                            return false
                        }
                        // Crossing a bucket boundary at zoom 10 or 12 changes which markers are
                        // compact, so the spread stack is closed; e.g. zooming from 12.3 to 11.8
                        // turns clients compact and clears expandedStack. Badge visibility is
                        // recomputed on every zoom event.
                        override fun onZoom(e: ZoomEvent?): Boolean {
                            val zoom = zoomLevelDouble
                            val next = channelBucket(zoom)
                            if (next != bucket.value) {
                                bucket.value = next
                                expandedStack.value = null
                            }
                            badgesVisible.value = zoom >= 13.0
                            save()
                            return false
                        }
                    })
                    // Added before any marker, so the lines draw under them.
                    overlays.add(heardOverlay)
                    // Published last, after the overlay and listener are in place; from here
                    // centreOn, the effects and the release check can reach the view.
                    map.map = this
                }
            },
            update = { view ->
                updateMarkers(
                    nodes, map, view, badgeArgb, density, context, focusedId, expandedKeys,
                    bucket, expandedStack, fillArgb, inkArgb, colors, ringArgb, selectedIds,
                    haloArgb, markerClick, badgesVisible, userLocation, selfArgb,
                )
            },
            onRelease = { view ->
                view.onDetach()
                map.markers.clear()
                map.badges.clear()
                map.spread = null
                map.self = null
                // Only clear the holder if it still points at this view.
                if (map.map === view) map.map = null
            },
        )

        // Centre-on-me, bottom-right: fetch a fix, report it and
        // animate to it.
        Surface(
            shape = CircleShape,
            tonalElevation = 3.dp,
            shadowElevation = 2.dp,
            modifier = Modifier.align(Alignment.BottomEnd)
                .then(if (padNavigationBars) Modifier.navigationBarsPadding() else Modifier)
                .padding(10.dp).size(40.dp),
        ) {
            // Each tap asks for authorization again and uses only currentLocation, without waiting
            // for a fresh fix; with no fix available the tap does nothing.
            IconButton(onClick = {
                mapScope.launch {
                    locationProvider.requestAuthorization()
                    locationProvider.currentLocation()?.let {
                        userLocation.value = it
                        onUserLocation(it.latitudeE7 / 1e7, it.longitudeE7 / 1e7)
                        // Unlike the first fix, this recentres even when the map was already
                        // centred, animating over 400ms.
                        centreOn(map, it, animated = true)
                    }
                }
            }) {
                Icon(Icons.Filled.LocationOn, contentDescription = null)
            }
        }
    }
}

/**
 * Shorthand over Compose's toArgb, used for every theme colour handed to Android drawing code.
 */
private fun Color.toArgbInt(): Int = toArgb()

// Zoom bucket: first = infrastructure draws full, second = clients draw full.
private fun channelBucket(zoom: Double): Pair<Boolean, Boolean> =
    Pair(zoom >= 10.0, zoom >= 12.0)

// --- Markers ---

// Centre the map on a fix at the default channel-map zoom.
private fun centreOn(map: MapHolder, fix: GeoFix, animated: Boolean) {
    // Before the factory has run there is no view, and the request is dropped.
    val mapView = map.map ?: return
    val p = GeoPoint(fix.latitudeE7 / 1e7, fix.longitudeE7 / 1e7)
    // animateTo moves and zooms together over 400ms; the immediate path sets the zoom first, then
    // the centre.
    if (animated) mapView.controller.animateTo(p, CHANNEL_MAP_ZOOM, 400L)
    else {
        mapView.controller.setZoom(CHANNEL_MAP_ZOOM)
        mapView.controller.setCenter(p)
    }
}

// Stack key: the contact's position rounded to 5 decimals, or its id
// when it has none.
private fun stackKey(c: Contact): String =
    c.position?.let { "%.5f,%.5f".format(it.latitude, it.longitude) } ?: c.id

/**
 * Decides whether a contact draws as a small dot rather than a full avatar. Precedence: the
 * focused contact wins, then the expandedKeys rule, then the zoom bucket by category. E.g. at zoom
 * 11 the bucket is (true, false), so infrastructure draws full and clients compact.
 */
private fun isCompact(
    focusedId: String?,
    expandedKeys: Set<String>?,
    bucket: State<Pair<Boolean, Boolean>>,
    c: Contact,
): Boolean {
    if (c.id == focusedId) return false
    // An empty expandedKeys makes every contact except the focused one compact; null switches this
    // rule off.
    if (expandedKeys != null && c.id !in expandedKeys) return true
    val (infra, client) = bucket.value
    // Every category other than INFRASTRUCTURE follows the client threshold.
    return if (c.category == ContactCategory.INFRASTRUCTURE) !infra else !client
}

/**
 * Sizes in dp: a full marker is 40, a compact one 16, and a selected compact one 16 × 1.25 = 20;
 * selection does not enlarge full markers. These sizes feed stack offsets, badge specs and the
 * spread layout.
 */
@Suppress("MagicNumber")
private fun markerSizeDp(
    selectedIds: Set<String>,
    c: Contact,
    compact: Boolean,
): Double = if (compact) 16.0 * (if (c.id in selectedIds) 1.25 else 1.0) else 40.0

// Avatar icon: the contact's own background and light/dark text when it
// has an avatar colour, a ring from [colors] for infrastructure and
// compact icons, and a greyscale copy for stale nodes. Infrastructure on
// MeshCore draws its key prefix, everything else its avatar label.
private fun iconFor(
    fillArgb: Int,
    inkArgb: Int,
    colors: Map<String, Int>,
    ringArgb: Int,
    selectedIds: Set<String>,
    haloArgb: Int,
    density: Float,
    context: Context,
    focusedId: String?,
    expandedKeys: Set<String>?,
    bucket: State<Pair<Boolean, Boolean>>,
    contact: Contact,
    stale: Boolean,
): BitmapDrawable {
    // A negative index means no avatar colour and keeps the theme fill; otherwise colorIndex must
    // be a valid index into avatarBackgroundColors, whose entry is shifted by the contact's hue,
    // saturation and brightness.
    var background = fillArgb
    val colorIndex = contact.avatarColorIndex
    if (colorIndex >= 0) {
        background = shiftAvatarColor(
            avatarBackgroundColors[colorIndex],
            contact.avatarHueShift,
            contact.avatarSaturationShift,
            contact.avatarBrightnessShift,
        ).toArgbInt()
    }
    val textArgb = when {
        colorIndex < 0 -> inkArgb
        // With an avatar colour, text is white for indices in avatarLightTextIndices and black for
        // the rest.
        colorIndex in avatarLightTextIndices -> 0xFFFFFFFF.toInt()
        else -> 0xFF000000.toInt()
    }
    val infrastructure = contact.category == ContactCategory.INFRASTRUCTURE
    val label = if (contact.protocol == NodeProtocol.MESHCORE && infrastructure) {
        contact.meshCoreKeyPrefix
    } else {
        contact.avatarLabel
    }
    val compact = isCompact(focusedId, expandedKeys, bucket, contact)
    // Full-size non-infrastructure contacts always take the theme ringArgb; infrastructure or
    // compact ones take their colour from colors, and when it is missing fall back to the fill
    // colour for compact icons, so no ring shows, or to ringArgb for full infrastructure.
    val ring = if (!infrastructure && !compact) null else colors[contact.id]
    val bitmap = renderAvatarBitmap(
        label,
        background,
        ring ?: if (compact) background else ringArgb,
        haloArgb,
        textArgb,
        density,
        infrastructure,
        compact,
        favorite = infrastructure && contact.isFavorite,
        selected = contact.id in selectedIds,
    )
    // Stale nodes get a desaturated copy; the rendered bitmap itself is left untouched.
    return BitmapDrawable(context.resources, if (stale) greyscale(bitmap) else bitmap)
}

// Syncs markers, stack badges, the self dot and the spread stack with
// the current nodes and state, and runs the one-off fallback centring.
private fun updateMarkers(
    nodes: List<ChannelMapNode>,
    map: MapHolder,
    mapView: MapView,
    badgeArgb: Int,
    density: Float,
    context: Context,
    focusedId: String?,
    expandedKeys: Set<String>?,
    bucket: MutableState<Pair<Boolean, Boolean>>,
    expandedStack: MutableState<String?>,
    fillArgb: Int,
    inkArgb: Int,
    colors: Map<String, Int>,
    ringArgb: Int,
    selectedIds: Set<String>,
    haloArgb: Int,
    markerClick: State<(Contact) -> Unit>,
    badgesVisible: MutableState<Boolean>,
    userLocation: MutableState<GeoFix?>,
    selfArgb: Int,
) {
    // Index of the incoming nodes by contact id, used to find markers whose node is gone; if ids
    // repeat, the last node wins.
    val byId = nodes.associateBy { it.contact.id }
    // Remove markers for departed nodes.
    for (id in map.markers.keys.filter { it !in byId }.toList()) {
        map.markers.remove(id)?.marker?.let { mapView.overlays.remove(it) }
    }
    // true sorts before false, so nodes with a position are handled first; the rest end up skipped
    // at the position check below.
    for (node in nodes.sortedByDescending { it.contact.position != null }) {
        val compact = isCompact(focusedId, expandedKeys, bucket, node.contact)
        val existing = map.markers[node.contact.id]
        // Members of the spread stack are drawn by the spread overlay.
        existing?.marker?.isEnabled = stackKey(node.contact) != expandedStack.value
        // A marker is rebuilt only when the node's markerSignature or its compactness changes.
        if (existing != null &&
            existing.node.markerSignature == node.markerSignature &&
            existing.compact == compact
        ) continue // unchanged: keep the existing marker
        // The old marker leaves the overlays before its replacement is built, so two are never
        // drawn for one contact.
        existing?.let { mapView.overlays.remove(it.marker) }
        val marker = Marker(mapView)
        // A node without a position gets no marker.
        val position = node.contact.position ?: continue
        marker.position = GeoPoint(position.latitude, position.longitude)
        marker.icon = iconFor(
            fillArgb, inkArgb, colors, ringArgb, selectedIds, haloArgb, density, context,
            focusedId, expandedKeys, bucket, node.contact, node.isStale,
        )
        // channelMapStackOffset derives a shift from the node's place in its stack, its stack size
        // and the marker size; offsetIcon applies it using density.
        val (dx, dy) = channelMapStackOffset(
            node.stackIndex,
            node.stackSize,
            markerSizeDp(selectedIds, node.contact, compact),
        )
        offsetIcon(marker, dx, dy, density)
        // Members of the spread stack are disabled, so only the spread overlay draws them and
        // takes their taps.
        marker.isEnabled = stackKey(node.contact) != expandedStack.value
        // A null info window keeps a tap from opening osmdroid's popup.
        marker.setInfoWindow(null)
        // Full-size markers open the contact, or spread their stack when
        // clients are zoomed in far enough; compact ones ignore taps.
        marker.setOnMarkerClickListener { _, _ ->
            if (!compact && (node.stackSize <= 1 || bucket.value.second)) {
                if (node.stackSize > 1) {
                    expandedStack.value = stackKey(node.contact)
                } else {
                    markerClick.value(node.contact)
                }
                true
            } else {
                false
            }
        }
        // Node and compactness are recorded so the next pass can decide whether to reuse this
        // marker.
        map.markers[node.contact.id] = PlacedMarker(node, marker, compact)
        mapView.overlays.add(marker)
    }

    // One badge per stack of two or more, except the spread one.
    val specs = LinkedHashMap<String, StackBadgeMarkers.Spec>()
    // Below zoom 13 the map stays empty, so the badge sync receives no stacks.
    if (badgesVisible.value) {
        for (placed in map.markers.values) {
            val node = placed.node
            val key = stackKey(node.contact)
            if (node.stackSize >= 2 && key != expandedStack.value) {
                val sizeDp = markerSizeDp(selectedIds, node.contact, placed.compact)
                // Every member of a stack writes the same key: the size kept is the largest seen,
                // the position that of the last member visited. E.g. a 16dp compact and a 40dp
                // full member give a 40dp spec.
                val max = maxOf(sizeDp, specs[key]?.markerSizeDp ?: 0.0)
                specs[key] = StackBadgeMarkers.Spec(placed.marker.position, node.stackSize, max)
            }
        }
    }
    // map.self is null until the first fix has created the dot. Tapping a badge writes
    // expandedStack, which re-runs this pass and spreads that stack.
    map.badges.sync(mapView, specs, badgeArgb, density, context.resources, map.self) { key ->
        expandedStack.value = key
    }

    // The device's own dot, kept on top of the markers.
    userLocation.value?.let { fix ->
        val point = GeoPoint(fix.latitudeE7 / 1e7, fix.longitudeE7 / 1e7)
        // Created once and reused; centred anchoring puts the dot's middle on the fix, and its
        // listener consumes taps so nothing opens beneath it.
        val self = map.self ?: Marker(mapView).also {
            it.setAnchor(0.5f, 0.5f)
            it.icon = BitmapDrawable(context.resources, selfDot(selfArgb, density))
            it.setInfoWindow(null)
            it.setOnMarkerClickListener { _, _ -> true }
            map.self = it
        }
        self.position = point
        // Removing and re-adding moves the dot to the end of the overlay list, above markers added
        // this pass.
        mapView.overlays.remove(self)
        mapView.overlays.add(self)
    }

    // The spread stack: reuse the current overlay if it is still the
    // expanded one, else build a new one for the expanded stack.
    map.spread?.let { mapView.overlays.remove(it) }
    // The current overlay is reused only while the same stack is expanded; a different key builds
    // a new one, and a null key leaves none.
    val spread = map.spread?.takeIf { it.key == expandedStack.value }?.also { mapView.overlays.add(it) }
        ?: expandedStack.value?.let { key ->
            val members = map.markers.values
                .filter { stackKey(it.node.contact) == key }
                .sortedByDescending { it.node.stackIndex }
            if (members.size >= 2) {
                val anchor = members[0].marker.position
                val spreadMembers = members.map {
                    StackSpreadOverlay.Member(
                        it.node.contact,
                        it.node.stackIndex,
                        (it.marker.icon as BitmapDrawable).bitmap,
                    )
                }
                // Largest member size, e.g. 40dp if any member draws full.
                val sizeDp = members.maxOf { markerSizeDp(selectedIds, it.node.contact, it.compact) }
                // Closing sets expandedStack to null, which re-enables the member markers on the
                // next pass; a member tap goes to the latest onMarkerClick.
                StackSpreadOverlay(
                    key,
                    anchor,
                    spreadMembers,
                    sizeDp,
                    density,
                    { expandedStack.value = null },
                    { contact -> markerClick.value(contact) },
                ).also { mapView.overlays.add(it) }
            } else {
                // Fewer than two placed members leaves nothing to spread; expandedStack itself is
                // not reset.
                null
            }
        }
    map.spread = spread

    // Without a location fix, centre on the nodes once, 3s after the
    // first laid-out pass.
    if (!map.centred && userLocation.value == null && nodes.isNotEmpty() && mapView.width > 0) map.fallbackPending = true
    if (map.fallbackPending && !map.centred) {
        // The 3s delay gives a real fix time to arrive, and the check runs when it fires, so a fix
        // or restored viewport in between wins. Every pass that queues one posts its own runnable,
        // and the first to fire sets centred so later ones return.
        mapView.postDelayed({
            if (map.centred) return@postDelayed // set by a real fix
            map.centred = true
            val pos = nodes.mapNotNull { it.contact.position }
            // No positioned node only marks the map centred; one node is centred at the current
            // zoom; several are fitted into their bounding box grown by a factor of 1.3 for
            // margin.
            when (pos.size) {
                0 -> Unit // nothing to centre on
                1 -> mapView.controller.setCenter(GeoPoint(pos[0].latitude, pos[0].longitude))
                else -> mapView.zoomToBoundingBox(
                    BoundingBox.fromGeoPoints(pos.map { GeoPoint(it.latitude, it.longitude) })
                        .increaseByScale(1.3f),
                    /* animated = */ false,
                )
            }
        }, 3000L)
        // Cleared right away so this pass posts only once.
        map.fallbackPending = false
    }

    // Forces a redraw so marker and overlay changes show even when the view itself did not change.
    mapView.invalidate()
}

/**
 * Draws the source through a zero-saturation colour matrix into a new ARGB_8888 bitmap of the same
 * size; alpha is kept.
 */
private fun greyscale(source: Bitmap): Bitmap {
    val grey = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
    val paint = Paint().apply {
        colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
    }
    Canvas(grey).drawBitmap(source, 0f, 0f, paint)
    return grey
}

// Device position dot: a white disc with a 3dp-inset coloured centre.
private fun selfDot(argb: Int, density: Float): Bitmap {
    // E.g. at density 2.0 the bitmap is 36px square, the white disc has radius 18 and the coloured
    // centre radius 12.
    val px = (18 * density).toInt()
    val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val cx = px / 2f
    canvas.drawCircle(cx, cx, cx, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() })
    canvas.drawCircle(cx, cx, cx - 3 * density, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb })
    return bmp
}

// Colour for an aged path: unchanged for the first 10s, drained to grey
// over the next 10s, then faded out over the 10s after that.
internal fun fadedArgb(argb: Int, ageMs: Long): Int {
    // Negative ages behave like age 0 and return the colour unchanged.
    val age = ageMs.toFloat()
    val r = android.graphics.Color.red(argb)
    val g = android.graphics.Color.green(argb)
    val b = android.graphics.Color.blue(argb)
    val a = android.graphics.Color.alpha(argb)
    // Luma with the Rec. 601 weights, the grey each channel drains towards.
    val lum = 0.299f * r + 0.587f * g + 0.114f * b
    // grey rises from 0 to 1 between 10s and 20s, fade between 20s and 30s. E.g. red 200, green
    // 100, blue 0 gives lum 118.5; at 15s grey is 0.5, giving 159, 109, 59; at 25s every channel
    // is 118 and alpha 255 drops to 127; from 30s alpha is 0.
    val grey = ((age - 10000f) / 10000f).coerceIn(0f, 1f)
    val fade = ((age - 2 * 10000f) / 10000f).coerceIn(0f, 1f)
    fun mix(c: Int): Int {
        val cf = c.toFloat()
        // toInt truncates and coerceIn keeps the channel within 0 to 255.
        return (cf + (lum - cf) * grey).toInt().coerceIn(0, 255)
    }
    return android.graphics.Color.argb(
        (a * (1f - fade)).toInt(), mix(r), mix(g), mix(b),
    )
}
