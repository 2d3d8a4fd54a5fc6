/*
 * Collects raw byte chunks from a flow, reassembles them into whole frames through the session's
 * decoder, decodes each frame and hands the result to the session's dispatch.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnFromDeviceCodec
import kotlinx.coroutines.flow.FlowCollector

/** Decodes each incoming chunk into full [chat.ramble.protocol.multinode.RmnFromDevice] frames and dispatches them. */
internal class FrameCollector(private val session: MultiNodeSession) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        // A single chunk can yield any number of frames, including none, and each one is handled
        // in order.
        for (frame in session.decoder.feed(value)) {
            // Frames that fail to decode are logged and skipped; dispatch runs outside the guard.
            val message = try {
                RmnFromDeviceCodec.decode(frame)
            } catch (e: Exception) {
                session.log("Multi-node: undecodable frame (${frame.size} B): ${e.message}")
                continue
            }
            session.dispatch(message)
        }
    }
}
