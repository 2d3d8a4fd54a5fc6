/*
 * Holds a fixed set of map inputs and, when called with an osmdroid MapView, passes every captured
 * value plus that view to channelPositionMapLambda4, so it can be used wherever a (MapView) ->
 * Unit callback is expected.
 */
package chat.ramble.android.ui.component

class ChannelPositionMapLambda4(
    private val nodes: List<chat.ramble.domain.model.ChannelMapNode>,
    private val holder: chat.ramble.android.ui.component.MapHolder,
    private val zoom: Int,
    private val scale: Float,
    private val context: android.content.Context,
    private val viewportKey: String,
    private val ids: Set<String>,
    private val selectionState: androidx.compose.runtime.MutableState<Set<String>>,
    private val hoverState: androidx.compose.runtime.MutableState<String?>,
    private val minZoom: Int,
    private val maxZoom: Int,
    private val markers: Map<String, org.osmdroid.views.overlay.Marker>,
    private val count: Int,
    private val hiddenIds: Set<String>,
    private val zoomBucket: Int,
    private val nodesState: androidx.compose.runtime.State<List<chat.ramble.domain.model.ChannelMapNode>>,
    private val bucketState: androidx.compose.runtime.MutableState<Float>,
    private val badgeState: androidx.compose.runtime.MutableState<Boolean>,
    private val version: Int
) : Function1<org.osmdroid.views.MapView, Unit> {
    override fun invoke(mapView: org.osmdroid.views.MapView) {
      // Arguments are positional and must follow channelPositionMapLambda4's parameter order;
      // several neighbours share a type (the Int and MutableState fields), so a swap would still
      // compile but mix the values up.
      channelPositionMapLambda4(nodes,holder,zoom,scale,context,viewportKey,ids,selectionState,hoverState,minZoom,maxZoom,markers,count,hiddenIds,zoomBucket,nodesState,bucketState,badgeState,version,mapView)
    }
}
