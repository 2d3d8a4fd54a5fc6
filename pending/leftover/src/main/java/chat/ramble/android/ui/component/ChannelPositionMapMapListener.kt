/*
 * Watches scroll and zoom on one MapView and saves its viewport into holder under viewportKey
 * after each move; on zoom it also updates shared Compose state for the zoom bucket, the open
 * stack and badge visibility.
 */
package chat.ramble.android.ui.component

class ChannelPositionMapMapListener internal constructor(
    private val holder: chat.ramble.android.ui.component.MapHolder,
    private val viewportKey: String,
    private val mapView: org.osmdroid.views.MapView,
    private val zoomBuckets: androidx.compose.runtime.MutableState<Pair<Boolean, Boolean>>,
    private val openStack: androidx.compose.runtime.MutableState<String?>,
    private val stackBadgesShown: androidx.compose.runtime.MutableState<Boolean>
) : org.osmdroid.events.MapListener {
    override fun onScroll(event: org.osmdroid.events.ScrollEvent?): Boolean {
      holder.save(viewportKey, mapView)
      // Returning false leaves the event unconsumed, so other map listeners still receive it.
      return false
    }
    override fun onZoom(event: org.osmdroid.events.ZoomEvent?): Boolean {
      val bucket = zoomBucket(mapView.getZoomLevelDouble())
      // Crossing into another zoom bucket closes any open stack.
      if (bucket != zoomBuckets.value) {
        openStack.value = null
        zoomBuckets.value = bucket
      }
      // This runs on every zoom, not only on bucket changes: 12.9 hides badges and 13.0 shows
      // them.
      stackBadgesShown.value = mapView.getZoomLevelDouble() >= 13.0
      holder.save(viewportKey, mapView)
      return false
    }
}
