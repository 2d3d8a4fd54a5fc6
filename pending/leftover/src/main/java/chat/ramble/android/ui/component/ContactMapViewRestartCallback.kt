/*
 * Packages the contact map's arguments so that restartContactMapView can be called again later as
 * a two-argument function.
 */
package chat.ramble.android.ui.component

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import chat.ramble.viewmodel.MapViewport

// Forwards the captured arguments together with the composer and its flags to restartContactMapView.
class ContactMapViewRestartCallback(
    val markers: List<*>,
    val onMarkerClick: ((Any?) -> Unit),
    val modifier: Modifier,
    val contacts: List<*>,
    val viewport: MapViewport?,
    val onViewportChange: ((MapViewport) -> Unit),
    val primaryMarkerContacts: Map<*, *>,
    val secondaryMarkerContacts: Map<*, *>,
    val stackContacts: Map<*, *>,
    val stackMarkers: Map<*, *>,
    val visibleKeys: Set<*>,
    val mask: Int,
    val mask1: Int,
    val mask2: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Both arguments are cast without checks, so a caller must pass a Composer and an Int. The
        // three mask values are forwarded unchanged.
        return restartContactMapView(markers, onMarkerClick, modifier, contacts, viewport, onViewportChange, primaryMarkerContacts, secondaryMarkerContacts, stackContacts, stackMarkers, visibleKeys, mask, mask1, mask2, p1 as Composer, p2 as Int)
    }
}
