/*
 * Reacts to osmdroid scroll and zoom events on one MapView. Once the shared one-element
 * didFitInitial flag is set, each event reports the current viewport through saveViewport. Zoom
 * events also switch the compact and badge display states from the zoom level.
 */
package chat.ramble.android.ui.component

import androidx.compose.runtime.MutableState
import chat.ramble.viewmodel.MapViewport
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView

class ViewportMapListener internal constructor(
    internal val didFitInitial: BooleanArray,
    internal val mapView: MapView,
    internal val onViewportChange: (MapViewport) -> Unit,
    internal val primaryCompact: MutableState<Boolean>,
    internal val secondaryCompact: MutableState<Boolean>,
    internal val openStack: MutableState<String?>,
    internal val stackBadgesShown: MutableState<Boolean>
) : MapListener {
    override fun onScroll(event: ScrollEvent?): Boolean {
        if (didFitInitial[0]) {
            saveViewport(mapView, onViewportChange)
        }
        // Returning false leaves the event unconsumed, so other listeners still receive it.
        return false
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        // Persist the viewport only once the initial fit has been applied.
        if (didFitInitial[0]) {
            saveViewport(mapView, onViewportChange)
        }
        // Thresholds, traced: at zoom 11.0 primary is not compact, secondary is compact and badges
        // are hidden; at 13.0 neither is compact and badges show.
        val zoom = mapView.zoomLevelDouble
        val nextPrimaryCompact = zoom < 10.0
        val nextSecondaryCompact = zoom < 12.0
        // New modes are compared before they are stored, so openStack is cleared only when a band
        // boundary is crossed, and zooming within one band keeps it.
        if (nextPrimaryCompact != primaryCompact.value || nextSecondaryCompact != secondaryCompact.value) {
            openStack.value = null
        }
        // Runs on every zoom event, whether or not the initial fit has happened.
        stackBadgesShown.value = zoom >= 13.0
        primaryCompact.value = nextPrimaryCompact
        secondaryCompact.value = nextSecondaryCompact
        return false
    }
}
