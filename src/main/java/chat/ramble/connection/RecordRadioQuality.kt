/*
 * Stores a node's reported noise floor and channel utilization against the network it is mapped
 * to, stamped with the local clock at write time. Nodes with no network are skipped, cancellation
 * is rethrown, and any other failure becomes a debug log entry.
 */
package chat.ramble.connection

import chat.ramble.debug.DebugLogEntry
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import java.util.concurrent.CancellationException

/**
 * Persist the noise floor / channel utilization reported for a node.
 * Does nothing when the node isn't mapped to a network.
 */
internal class RecordRadioQuality(private val manager: NodeManager, private val nodeId: String, private val event: ProtocolEvent) {
    suspend operator fun invoke() {
        // The early return happens before the try, so an unmapped node produces neither a write
        // nor a log line.
        val networkId = manager.networkIdForNode(nodeId) ?: return
        try {
            // An event of any other type makes this cast throw, which the generic catch below
            // turns into a log entry.
            val q = event as ProtocolEvent.RadioQualityReceived
            manager.radioQualityRepository.record(
                networkId = networkId,
                nodeId = nodeId,
                timestampMs = currentTimeMs(),
                noiseFloorDbm = q.noiseFloorDbm,
                channelUtilization = q.channelUtilization,
            )
        } catch (e: CancellationException) {
            // Cancellation must propagate; only write failures are logged.
            throw e
        } catch (e: Exception) {
            // The second argument is always an empty string here.
            manager.debugLog.log(nodeId, "", DebugLogEntry.Direction.EVENT, "RadioQuality record failed: ${e.message}")
        }
    }
}
