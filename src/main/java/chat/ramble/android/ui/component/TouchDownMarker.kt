/*
 * Map marker that calls an optional callback when a press lands on it, then keeps the base
 * marker's normal touch handling.
 */
package chat.ramble.android.ui.component

import android.view.MotionEvent
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

private class TouchDownMarker(map: MapView) : Marker(map) {
    var onTouchDown: (() -> Unit)? = null
    var didExpandOnTouch: Boolean = false

    override fun onTouchEvent(event: MotionEvent, mapView: MapView): Boolean {
        // Fires before the base class runs, whatever that call returns.
        if (event.action == MotionEvent.ACTION_DOWN && hitTest(event, mapView)) {
            onTouchDown?.invoke()
        }
        return super.onTouchEvent(event, mapView)
    }
}
