/*
 * Turns Android location updates into GeoFix values. Listeners on the enabled GPS and network
 * providers store each delivered Location in one shared volatile slot, and reads convert whatever
 * is stored there. currentLocation subscribes on first use and otherwise falls back to the newest
 * last-known location, caching it in the same slot. awaitFreshFix polls the slot until a fix
 * arrives or time runs out, and stops only a subscription it opened itself.
 */
package chat.ramble.connection

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.roundToInt

/**
 * Adapter from Android system location services to the shared [GeoFix] domain type.
 * Keeps the newest fix delivered by GPS and network listeners, falling back to the
 * providers' last-known locations.
 */
class LocationProvider(private val context: Context) {

    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * The listener writes this on the main looper while callers read it from coroutines, hence
     * volatile; it is replaced but never cleared, so an old fix keeps being returned.
     */
    @Volatile
    private var lastFix: Location? = null

    /**
     * Guards against registering the same listener twice; it is set only after every request
     * succeeded.
     */
    @Volatile
    private var subscribed: Boolean = false

    /**
     * Whether [lastFix] was delivered by the listener while the current subscription runs; a
     * cached last-known fix or one left from a stopped subscription does not count.
     */
    @Volatile
    private var lastFixIsLive: Boolean = false

    private val listener = LocationListener { location -> lastFix = location; lastFixIsLive = true }

    /** Intentionally a no-op. */
    fun requestAuthorization() {
    }

    suspend fun currentLocation(): GeoFix? {
        if (!hasFineLocationPermission()) return null
        // The first call usually returns a last-known location, because listener fixes arrive only
        // after subscribing.
        if (!subscribed) startBackgroundUpdates()
        // Prefer the newest listener fix, fall back to last-known and remember it.
        val fix = lastFix ?: pollLastKnown()?.also { lastFix = it }
        // Coordinates are scaled by 1e7 and rounded, so latitude 51.5074 becomes 515074000; this
        // fits in an Int because 180e7 is below Int.MAX_VALUE.
        return fix?.let { toGeoFix(it) }
    }

    fun startBackgroundUpdates() {
        if (subscribed) return
        if (!hasFineLocationPermission()) return
        // A provider whose enabled check throws counts as disabled; if none is enabled, subscribed
        // stays false and the next call tries again.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { provider ->
                runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false)
            }
        if (providers.isEmpty()) return
        try {
            for (provider in providers) {
                @Suppress("MissingPermission")
                locationManager.requestLocationUpdates(
                    provider,
                    MIN_TIME_BETWEEN_UPDATES_MS,
                    MIN_DISTANCE_BETWEEN_UPDATES_M.toFloat(),
                    listener,
                    Looper.getMainLooper(),
                )
            }
            subscribed = true
        } catch (e: SecurityException) {
        }
    }

    fun stopBackgroundUpdates() {
        if (!subscribed) return
        try {
            locationManager.removeUpdates(listener)
        } catch (e: SecurityException) {
        }
        subscribed = false
        lastFixIsLive = false
    }

    /**
     * Waits up to [timeoutMs] for a listener fix. Updates started here are stopped again
     * before returning.
     */
    suspend fun awaitFreshFix(timeoutMs: Long): GeoFix? {
        if (!hasFineLocationPermission()) return null
        // Records whether this call opened the subscription, so the finally block leaves a
        // caller's existing updates running.
        val startedHere = !subscribed
        if (startedHere) startBackgroundUpdates()
        try {
            lastFix?.takeIf { lastFixIsLive }?.let { return toGeoFix(it) }
            // Checks the slot every 250 ms, so a 1000 ms timeout gives about four checks before
            // null is returned.
            return withTimeoutOrNull(timeoutMs) {
                while (!lastFixIsLive) delay(POLL_INTERVAL_MS)
                toGeoFix(lastFix!!)
            }
        } finally {
            if (startedHere) stopBackgroundUpdates()
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun hasFineLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    private companion object {
        const val MIN_DISTANCE_BETWEEN_UPDATES_M: Int = 0
        /**
         * Providers report at most once a minute, and a zero minimum distance means movement never
         * holds back an update.
         */
        const val MIN_TIME_BETWEEN_UPDATES_MS: Long = 60_000L
        const val POLL_INTERVAL_MS: Long = 250L
    }

    // ── Last-known lookup ─────────────────────────────────────────────────────

    private fun pollLastKnown(): Location? {
        // Picks the newest of the GPS and network last-known locations by timestamp, skipping
        // providers that throw or have none.
        if (!hasFineLocationPermission()) return null
        // Combine last-known from GPS and network providers, return the newest.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { provider ->
                try {
                    @Suppress("MissingPermission")
                    locationManager.getLastKnownLocation(provider)
                } catch (e: SecurityException) {
                    null
                }
            }
            .maxByOrNull { it.time }
    }

    // ── Fix conversion ────────────────────────────────────────────────────────

    private fun toGeoFix(location: Location): GeoFix = GeoFix(
        latitudeE7 = (location.latitude * 1e7).roundToInt(),
        longitudeE7 = (location.longitude * 1e7).roundToInt(),
        altitudeMeters = if (location.hasAltitude()) location.altitude.roundToInt() else null,
    )
}
