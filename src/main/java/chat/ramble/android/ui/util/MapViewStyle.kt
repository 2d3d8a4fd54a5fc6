/*
 * Shared set-up for every osmdroid MapView the app embeds: tiles scaled to the screen density and
 * inverted in night mode, and a guard that keeps a scrolling parent (a list, a sheet, a pager)
 * from taking a pan gesture away from the map once a finger is down on it.
 */
package chat.ramble.android.ui.util

import android.content.res.Configuration
import android.view.MotionEvent
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.TilesOverlay

/** Density-scaled tiles, no built-in zoom buttons, and inverted tiles while the UI is in night mode. */
fun applyMapTileStyle(mapView: MapView) {
    mapView.isTilesScaledToDpi = true
    mapView.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
    val night = (mapView.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    mapView.overlayManager.tilesOverlay.setColorFilter(if (night) TilesOverlay.INVERT_COLORS else null)
}

/**
 * While a finger is down on [mapView], its parents may not intercept the touch, so a drag pans the
 * map instead of scrolling the surrounding container. The overlay never consumes an event.
 */
fun installPanInterceptGuard(mapView: MapView) {
    mapView.overlays.add(0, object : Overlay() {
        override fun onTouchEvent(event: MotionEvent, mapView: MapView): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                    mapView.parent?.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    mapView.parent?.requestDisallowInterceptTouchEvent(false)
            }
            return false
        }
    })
}
