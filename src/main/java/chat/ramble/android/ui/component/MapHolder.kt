/*
 * Holds the shared map state that map code reads and updates: the view, the markers and overlays
 * on it, and flags for centring.
 */
package chat.ramble.android.ui.component

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Mutable state of an osmdroid map: the view itself and the markers and
 * overlays placed on it.
 */
internal class MapHolder {
    /**
     * Null until a map view has been assigned.
     */
    var map: MapView? = null
    /**
     * Placed markers, looked up by a string key.
     */
    val markers = mutableMapOf<String, PlacedMarker>()
    val badges = StackBadgeMarkers()

    /** Overlay spreading out a stack of markers. */
    var spread: StackSpreadOverlay? = null

    /** Marker for the user's own position. */
    var self: Marker? = null

    /** Whether the map has already been centred. */
    var centred: Boolean = false

    /** Whether a fallback centring is still pending. */
    var fallbackPending: Boolean = false
}
