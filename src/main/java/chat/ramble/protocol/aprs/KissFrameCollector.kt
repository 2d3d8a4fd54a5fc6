/*
 * Feeds each incoming byte chunk to one KissDecoder, which may yield zero, one or several complete
 * frames, and hands each frame in order to AprsProtocol.handleKissFrame. The decoder is shared
 * across emit calls, so chunks must reach it in arrival order.
 */
package chat.ramble.protocol.aprs

import chat.ramble.debug.DebugLogEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Assemble KISS frames out of the byte chunks the link hands us and route each one.
 *
 * A single frame can arrive split across two chunks and two frames can arrive in one. The decoder
 * carries the partial frame between calls; for each complete frame we hand off to
 * [AprsProtocol.handleKissFrame].
 *
 * Exceptions are caught per frame, so one bad frame is logged and the collector keeps reading.
 */
class KissFrameCollector(
    private val decoder: KissDecoder,
    private val protocol: AprsProtocol,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        // A chunk that only carries part of a frame yields an empty list, and nothing is routed
        // until a later chunk completes it.
        for (frame in decoder.feed(value)) {
            try {
                protocol.handleKissFrame(frame)
            } catch (e: CancellationException) {
                // Rethrown so that stopping the flow ends collection instead of being logged as a
                // frame error and reading on.
                throw e
            } catch (e: Exception) {
                protocol.debugLog.log(
                    protocol.nodeId, protocol.logName,
                    DebugLogEntry.Direction.EVENT, "APRS frame error: ${e.message}",
                )
            }
        }
    }
}
