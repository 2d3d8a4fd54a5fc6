/*
 * Publishes a fix to fixState and to onUserLocation in degrees, then marks the holder centred and
 * animates to it; if both lookups give null, nothing changes.
 */
package chat.ramble.android.ui.component

// Uses the last known fix, or waits up to eight seconds for a fresh one, then centres the map on it.
internal suspend fun channelPositionMapLocationUpdate(
    locationProvider: chat.ramble.connection.LocationProvider,
    onUserLocation: (Double, Double) -> kotlin.Unit,
    holder: chat.ramble.android.ui.component.MapHolder,
    fixState: androidx.compose.runtime.MutableState<chat.ramble.connection.GeoFix?>
) {
    val cached = locationProvider.currentLocation()
          ?: locationProvider.awaitFreshFix(timeoutMillis = 8_000L)
      if (cached != null) {
        fixState.value = cached
        // E7 values are degrees times ten million, so 515000000 / 1E7 gives 51.5.
        onUserLocation(cached.latitudeE7 / 1E7, cached.longitudeE7 / 1E7)
        holder.setCentred(true)
        holder.centreOn(cached, animated = true)
      }
}
