/*
 * Converts the location provider's current fix into decimal-degree coordinates.
 */
package chat.ramble.connection

internal class LastKnownLocationReader(
    private val nodeManager: NodeManager,
) {
    /**
     * Returns the current location as (latitude, longitude) in degrees,
     * or null when no fix is available.
     */
    suspend operator fun invoke(): Pair<Double, Double>? =
        nodeManager.locationProvider.currentLocation()?.let {
            // Dividing by the Double 1E7 gives a fractional result, so 515000000 becomes 51.5.
            it.latitudeE7 / 1E7 to it.longitudeE7 / 1E7
        }
}
