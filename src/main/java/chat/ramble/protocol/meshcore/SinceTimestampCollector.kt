/*
 * Turns each raw frame of a byte flow into a parsed event and applies it to the protocol's shared
 * state, so a frame flow can be collected straight into the protocol. Parsing and the feed mirror
 * run before the mutex is taken, so only event handling is serialised against other users of that
 * lock.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.PacketFeed
import chat.ramble.domain.model.NodeProtocol

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
 * Collector for incoming raw frames. Each frame is parsed into an event. Frames with code 136 are also
 * mirrored to the [PacketFeed], summarised unless the event is unknown. The event is then handled under
 * [MeshCoreProtocol.stateMutex], using the [sinceTimestampMs] captured when the collector was created.
 * Parse and handling failures are logged as debug events. Cancellation is rethrown.
 */
internal class SinceTimestampCollector(
    private val protocol: MeshCoreProtocol,
    private val sinceTimestampMs: Long,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        try {
            // Parsing runs outside the mutex; if it throws, neither the feed nor the handler runs
            // and the message goes to the debug log.
            val event = MeshCorePacketParser.parse(protocol.nodeId, value)
            // The mask compares the byte as unsigned, since the signed byte for 136 reads as -120.
            if (value.isNotEmpty() && (value[0].toInt() and 0xFF) == 136) {
                PacketFeed.emit(protocol.nodeId, NodeProtocol.MESHCORE, value) {
                    // The summary is a lambda, so it is built only if the feed evaluates it; an
                    // unknown event yields an empty summary.
                    event.takeIf { it !is MeshCorePacketParser.Event.Unknown }?.let { protocol.feedSummary(it) } ?: ""
                }
            }
            // events are handled one at a time under the shared state mutex.
            protocol.stateMutex.withLock { protocol.handleEvent(event, sinceTimestampMs) }
        } catch (e: CancellationException) {
            // never log or swallow a genuine coroutine cancellation as a parse error.
            throw e
        } catch (e: Exception) {
            protocol.debugLog.log(protocol.nodeId, protocol.myDeviceName, DebugLogEntry.Direction.EVENT, "Parse error: ${e.message}")
        }
    }
}
