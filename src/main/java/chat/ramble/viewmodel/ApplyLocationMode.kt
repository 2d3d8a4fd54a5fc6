/*
 * Sends the chosen position mode for this view model's node to the node manager unchanged.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshtastic.DeviceConfigSerializer

internal suspend fun NodeSettingsViewModel.applyLocationMode(
    mode: DeviceConfigSerializer.PositionMode,
) {
    nodeManager.applyPositionConfig(nodeId, mode)
}
