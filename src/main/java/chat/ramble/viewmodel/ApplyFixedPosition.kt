/*
 * Passes a fixed position for this view model's node to the node manager as given, with no
 * conversion or checks.
 */
package chat.ramble.viewmodel

internal suspend fun NodeSettingsViewModel.applyFixedPosition(
    latitudeE7: Int,
    longitudeE7: Int,
    altitudeMeters: Int,
) {
    nodeManager.applyFixedPosition(
        nodeId = nodeId,
        latitudeE7 = latitudeE7,
        longitudeE7 = longitudeE7,
        altitudeMeters = altitudeMeters,
    )
}
