/*
 * Outcome of route resolution: no route, one ready route, one that needs connecting, or a list to
 * pick from.
 */
package chat.ramble.viewmodel

internal sealed class ContactRouteResolution {
    data object None : ContactRouteResolution()
    data class Single(val route: ContactRouteCandidate) : ContactRouteResolution()
    data class ConnectRequired(val candidate: ContactRouteCandidate) : ContactRouteResolution()
    data class Picker(val candidates: List<ContactRouteCandidate>) : ContactRouteResolution()
}
