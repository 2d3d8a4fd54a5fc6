/*
 * Holds the map's mutable overlay lists and two bookkeeping values: a render key and a flag
 * recording whether the view was fitted.
 */
package chat.ramble.android.ui.component

import chat.ramble.domain.relay.PathFlowMapLink

import org.osmdroid.views.overlay.Marker

/** The map's overlay layers together with their render bookkeeping. */
internal class RoutesMapState {
    var didFit = false

    var renderKey: String? = null

    /**
     * Each marker and chip is stored with a string key.
     */
    val markers = mutableListOf<Pair<String, Marker>>()
    val chips = mutableListOf<Pair<String, Marker>>()
    val chains = mutableListOf<Pair<PathFlowMapLink, TriangleChainOverlay>>()
}
