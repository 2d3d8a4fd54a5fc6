/*
 * Saves a channel-utilization sample from device metrics to the radio quality repository, keyed by
 * the node's network and public key, with no SNR and the current time.
 */
package chat.ramble.connection

import chat.ramble.debug.DebugLogEntry
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import java.util.concurrent.CancellationException

/**
 * Records the device's channel utilization against the network of the node
 * [nodeId]. Nothing is recorded when the node has no network. Failures are
 * logged; cancellation is rethrown.
 */
internal suspend fun NodeManager.recordChannelUtilization(event: ProtocolEvent, nodeId: String) {
    val dm = event as ProtocolEvent.DeviceMetricsReceived
    val networkId = networkIdForNode(nodeId) ?: return
    try {
        radioQualityRepository.record(
            networkId = networkId,
            nodeId = nodeId,
            timestampMs = currentTimeMs(),
            noiseFloorDbm = null,
            channelUtilization = dm.channelUtilization,
        )
    } catch (e: CancellationException) {
        // The rethrow comes first so that coroutine cancellation is not swallowed by the generic
        // handler below.
        throw e
    } catch (e: Exception) {
        // A failure only writes a debug event, and the caller continues.
        debugLog.log(nodeId, "", DebugLogEntry.Direction.EVENT, "RadioQuality record failed: ${e.message}")
    }
}
