package chat.ramble.android.ui.component

import chat.ramble.domain.model.ChannelMapNode

import org.osmdroid.views.overlay.Marker

/** A marker we've placed on the map, paired with the node it represents. */
internal class PlacedMarker(
    val node: ChannelMapNode,
    val marker: Marker,
    val compact: Boolean,
)
