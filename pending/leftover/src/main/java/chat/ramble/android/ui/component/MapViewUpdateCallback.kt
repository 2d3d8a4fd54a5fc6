/*
 * Bundles the map's marker, stack and badge data and its shared Compose state so configureMapView
 * can run later as a one-argument function taking the MapView. The arrays and MutableState fields
 * are held by reference, so any change configureMapView makes to them is seen by every other
 * holder. Nothing is copied or checked on construction, so the values passed in are exactly what
 * configureMapView receives.
 */
package chat.ramble.android.ui.component

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import chat.ramble.viewmodel.MapViewport
import org.osmdroid.views.MapView

// Holds the captured map state and forwards the MapView to configureMapView.
class MapViewUpdateCallback(
    val primaryMarkers: List<*>,
    val primaryMarkerContacts: Map<*, *>,
    val secondaryMarkers: List<*>,
    val secondaryMarkerContacts: Map<*, *>,
    val didFitInitial: BooleanArray,
    val stackKeys: Array<String>,
    val stackBadgeMarkers: StackBadgeMarkers?,
    val count: Int,
    val density: Density,
    val context: Context,
    val overlays: Array<StackSpreadOverlay>,
    val stackBadgesFlags: BooleanArray,
    val viewport: MapViewport?,
    val stackMarkers: Map<*, *>,
    val primaryCompact: MutableState<Boolean>,
    val primaryCount: Int,
    val secondaryCount: Int,
    val stackCount: Int,
    val stackByKey: Map<*, *>,
    val openIndex: Int,
    val stackContacts: Map<*, *>,
    val openStack: MutableState<String?>,
    val onViewportChange: ((MapViewport) -> Unit),
    val badgeCounts: Map<*, *>,
    val spreadPositions: Map<*, *>,
    val stackBadgesShown: MutableState<Boolean>,
    val stackOffsets: Map<*, *>,
    val stackTotal: Int,
    val markerIndex: Map<*, *>,
    val visibleKeys: Set<*>,
    val secondaryCompact: MutableState<Boolean>
) : Function1<Any?, Any?> {
    /**
     * The single argument must be a MapView, because it is cast without a check and any other
     * value, including null, throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? {
        // The fields are passed in constructor order with the MapView appended last, and
        // configureMapView's result is returned unchanged.
        return configureMapView(primaryMarkers, primaryMarkerContacts, secondaryMarkers, secondaryMarkerContacts, didFitInitial, stackKeys, stackBadgeMarkers, count, density, context, overlays, stackBadgesFlags, viewport, stackMarkers, primaryCompact, primaryCount, secondaryCount, stackCount, stackByKey, openIndex, stackContacts, openStack, onViewportChange, badgeCounts, spreadPositions, stackBadgesShown, stackOffsets, stackTotal, markerIndex, visibleKeys, secondaryCompact, p1 as MapView)
    }
}
