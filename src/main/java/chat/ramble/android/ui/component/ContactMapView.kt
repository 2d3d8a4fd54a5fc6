/*
 * The Nodes pane's map: every positioned contact as an avatar marker, ringed in the colour of the
 * node it is heard through, with infrastructure (the secondary contacts) drawn under the people.
 * Zoomed out, markers shrink to dots (people below zoom 10, infrastructure below 12; backbone
 * repeaters keep their full size). Contacts on one spot sit on a small ring with a count badge;
 * tapping the stack spreads it around a close button. The map opens on the stored viewport, or
 * fitted to the contacts, and reports every later pan or zoom through onViewportChange.
 */
package chat.ramble.android.ui.component

import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import chat.ramble.android.ui.util.applyMapTileStyle
import chat.ramble.android.ui.util.avatarBackgroundColors
import chat.ramble.android.ui.util.avatarLightTextIndices
import chat.ramble.android.ui.util.installPanInterceptGuard
import chat.ramble.android.ui.util.shiftAvatarColor
import chat.ramble.domain.model.BatterySnapshot
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactCategory
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.channelMapStackOffset
import chat.ramble.viewmodel.MapViewport
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

private const val CONTACT_MAP_DEFAULT_ZOOM = 11.0

@Composable
fun ContactMapView(
    contacts: List<Contact>,
    onMarkerClick: (Contact) -> Unit,
    modifier: Modifier = Modifier,
    secondaryContacts: List<Contact> = emptyList(),
    viewport: MapViewport? = null,
    onViewportChange: (MapViewport) -> Unit = {},
    nodeColorById: Map<String, Int> = emptyMap(),
    viaNodeIdByContact: Map<String, String> = emptyMap(),
    batteryByContact: Map<String, BatterySnapshot> = emptyMap(),
    presenceByContact: Map<String, ContactNetworkPresence> = emptyMap(),
    backboneIds: Set<String> = emptySet(),
) {
    val density = LocalDensity.current.density
    val ringArgb = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f).toArgb()
    val fillArgb = MaterialTheme.colorScheme.surfaceContainerLow.toArgb()
    val inkArgb = MaterialTheme.colorScheme.onSurface.toArgb()
    val haloArgb = MaterialTheme.colorScheme.surface.toArgb()
    val badgeArgb = MaterialTheme.colorScheme.primary.toArgb()
    val didFitInitial = remember { BooleanArray(1) }
    val markers = remember { mutableMapOf<String, StackedMarker>() }
    val badges = remember { StackBadgeMarkers() }
    val spread = remember { arrayOfNulls<StackSpreadOverlay>(1) }
    val primaryCompact = remember { mutableStateOf(CONTACT_MAP_DEFAULT_ZOOM < 10.0) }
    val secondaryCompact = remember { mutableStateOf(CONTACT_MAP_DEFAULT_ZOOM < 12.0) }
    val openStack = remember { mutableStateOf<String?>(null) }
    val stackBadgesShown = remember { mutableStateOf(CONTACT_MAP_DEFAULT_ZOOM >= 13.0) }
    val markerClick = rememberUpdatedState(onMarkerClick)
    // Read here so a zoom that changes them recomposes and redraws the markers.
    val compactState = primaryCompact.value to secondaryCompact.value
    val openKey = openStack.value
    val badgesOn = stackBadgesShown.value

    Box(modifier = modifier.clipToBounds()) {
        AndroidView(
            factory = { ctx ->
                MapView(ctx).apply {
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    applyMapTileStyle(this)
                    installPanInterceptGuard(this)
                    controller.setZoom(CONTACT_MAP_DEFAULT_ZOOM)
                    addMapListener(
                        ViewportMapListener(
                            didFitInitial, this, onViewportChange, primaryCompact, secondaryCompact,
                            openStack, stackBadgesShown,
                        ),
                    )
                }
            },
            update = { mapView ->
                val people = contacts.filter { it.position != null }
                val infrastructure = secondaryContacts.filter { it.position != null && it.id !in people.map(Contact::id) }
                val all = infrastructure + people
                val byId = all.associateBy { it.id }

                // Drop the markers of contacts no longer shown, then rebuild every marker: icons
                // depend on the zoom band and on the stack each contact sits in.
                markers.values.forEach { mapView.overlays.remove(it.marker) }
                markers.clear()
                val stacks = all.groupBy { stackKeyOf(it) }
                for ((key, members) in stacks) {
                    val ordered = members.map { StackedMarker(it, Marker(mapView)) }.sortedWith(StackedMarkerRoleComparator())
                    ordered.forEachIndexed { index, stacked ->
                        val contact = stacked.contact
                        val infra = contact.category == ContactCategory.INFRASTRUCTURE
                        val compact = contact.id !in backboneIds &&
                            if (infra) compactState.second else compactState.first
                        val ring = viaNodeIdByContact[contact.id]?.let { nodeColorById[it] } ?: ringArgb
                        val marker = stacked.marker
                        val position = contact.position ?: return@forEachIndexed
                        marker.position = GeoPoint(position.latitude, position.longitude)
                        marker.icon = BitmapDrawable(
                            mapView.context.resources,
                            contactMarkerBitmap(contact, fillArgb, inkArgb, ring, haloArgb, density, compact),
                        )
                        val sizeDp = if (compact) 16.0 else 40.0
                        val (dx, dy) = channelMapStackOffset(index, ordered.size, sizeDp)
                        offsetIcon(marker, dx, dy, density)
                        marker.title = contact.displayName
                        marker.subDescription = listOfNotNull(
                            batteryByContact[contact.id]?.let { "${it.batteryLevel}%" },
                            presenceByContact[contact.id]?.networkId,
                        ).joinToString(" · ")
                        marker.setInfoWindow(null)
                        marker.isEnabled = key != openKey
                        marker.setOnMarkerClickListener { _, _ ->
                            if (ordered.size > 1) openStack.value = key else markerClick.value(contact)
                            true
                        }
                        markers[contact.id] = stacked
                    }
                }
                // Infrastructure first, so people draw on top of it.
                markers.entries.sortedWith(ContactRoleEntryComparator(byId))
                    .forEach { mapView.overlays.add(it.value.marker) }

                val specs = LinkedHashMap<String, StackBadgeMarkers.Spec>()
                if (badgesOn) {
                    for ((key, members) in stacks) {
                        if (members.size < 2 || key == openKey) continue
                        val p = members.first().position ?: continue
                        specs[key] = StackBadgeMarkers.Spec(GeoPoint(p.latitude, p.longitude), members.size, 40.0)
                    }
                }
                badges.sync(mapView, specs, badgeArgb, density, mapView.context.resources, null) { openStack.value = it }

                spread[0]?.let { mapView.overlays.remove(it) }
                spread[0] = openKey?.let { key ->
                    val members = markers.values.filter { stackKeyOf(it.contact) == key }
                    val p = members.firstOrNull()?.contact?.position ?: return@let null
                    StackSpreadOverlay(
                        key,
                        GeoPoint(p.latitude, p.longitude),
                        members.mapIndexed { i, m ->
                            StackSpreadOverlay.Member(
                                m.contact,
                                i,
                                contactMarkerBitmap(m.contact, fillArgb, inkArgb, ringArgb, haloArgb, density, false),
                            )
                        },
                        40.0,
                        density,
                        { openStack.value = null },
                        { contact -> markerClick.value(contact) },
                    ).also { mapView.overlays.add(it) }
                }

                if (!didFitInitial[0] && mapView.width > 0) {
                    fitInitial(mapView, viewport, all)
                    didFitInitial[0] = true
                } else if (!didFitInitial[0]) {
                    mapView.post {
                        if (!didFitInitial[0]) {
                            fitInitial(mapView, viewport, all)
                            didFitInitial[0] = true
                        }
                    }
                }
                mapView.invalidate()
            },
            onRelease = { mapView ->
                mapView.onDetach()
                markers.clear()
                badges.clear()
                spread[0] = null
            },
        )
    }
}

/** Contacts on the same spot (rounded to 5 decimals) share a stack. */
private fun stackKeyOf(contact: Contact): String =
    contact.position?.let { "%.5f,%.5f".format(it.latitude, it.longitude) } ?: contact.id

/** The stored viewport, else the contacts' bounds, else the default zoom where the map is. */
private fun fitInitial(mapView: MapView, viewport: MapViewport?, contacts: List<Contact>) {
    if (viewport != null) {
        mapView.zoomToBoundingBox(
            BoundingBox(
                viewport.centerLat + viewport.latSpan / 2,
                viewport.centerLon + viewport.lonSpan / 2,
                viewport.centerLat - viewport.latSpan / 2,
                viewport.centerLon - viewport.lonSpan / 2,
            ),
            false,
        )
        return
    }
    val points = contacts.mapNotNull { c -> c.position?.let { GeoPoint(it.latitude, it.longitude) } }
    when (points.size) {
        0 -> Unit
        1 -> mapView.controller.setCenter(points[0])
        else -> mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points).increaseByScale(1.3f), false)
    }
}

/** Reports where [mapView] is now looking. */
internal fun saveViewport(mapView: MapView, onViewportChange: (MapViewport) -> Unit) {
    val box = mapView.boundingBox
    onViewportChange(MapViewport(box.centerLatitude, box.centerLongitude, box.latitudeSpan, box.longitudeSpanWithDateLine))
}

private fun contactMarkerBitmap(
    contact: Contact,
    fillArgb: Int,
    inkArgb: Int,
    ringArgb: Int,
    haloArgb: Int,
    density: Float,
    compact: Boolean,
) = run {
    val index = contact.avatarColorIndex
    val background = if (index >= 0) {
        shiftAvatarColor(
            avatarBackgroundColors[index],
            contact.avatarHueShift,
            contact.avatarSaturationShift,
            contact.avatarBrightnessShift,
        ).toArgb()
    } else {
        fillArgb
    }
    val text = when {
        index < 0 -> inkArgb
        index in avatarLightTextIndices -> 0xFFFFFFFF.toInt()
        else -> 0xFF000000.toInt()
    }
    val infrastructure = contact.category == ContactCategory.INFRASTRUCTURE
    renderAvatarBitmap(
        contact.avatarLabel, background, ringArgb, haloArgb, text, density, infrastructure, compact,
        favorite = infrastructure && contact.isFavorite,
    )
}
