/*
 * Removes a channel slot, either from local state alone or through a round trip to the device,
 * with all shared maps and the pending-send queue touched only under stateMutex. For device slots,
 * a CONTROL entry holding a deferred goes into pendingSends, then the frame is sent, and the call
 * waits on that deferred.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.protocol.LiveChannels
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Delete a channel slot from the device.
 *
 * Live slots are dropped locally without touching the device. Any other slot is
 * deleted with an empty set-channel command (empty name, zeroed secret) and is
 * only reported successful once the device acknowledges it within 10 seconds.
 */
internal suspend fun MeshCoreProtocol.deleteChannelBlock(slotIndex: Int): Boolean {
    if (LiveChannels.isLive(slotIndex)) {
        // Drop the slot from the live channel list and forget its id and secret.
        stateMutex.withLock {
            live.channels = live.channels.filterNot { it.index == slotIndex }
            channelIndexToId.remove(slotIndex)
            channelSecretsByIndex.remove(slotIndex)
        }
        return true
    }

    val cmd = framer.buildSetChannel(slotIndex, "", ByteArray(16))
    val done = CompletableDeferred<Boolean>()
    stateMutex.withLock {
        try {
            // The pending entry is queued before the frame goes out, so it is already in place
            // when the answer comes back.
            pendingSends.addLast(
                MeshCoreProtocol.PendingSend(null, MeshCoreProtocol.PendingSend.Kind.CONTROL, done),
            )
            framer.send(cmd)
        } catch (e: Exception) {
            // Removal matches by identity, so only this call's entry is dropped and other pending
            // sends stay queued.
            pendingSends.removeAll { it.completion === done }
            // Cancellation is rethrown so it still propagates instead of being logged as a
            // transport error.
            if (e is CancellationException) throw e
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.EVENT,
                "DeleteChannel[$slotIndex] transport error: ${e.message}",
            )
            return false
        }
    }
    // A timeout and a false completion both give false: after 10,000 ms with no answer the block
    // returns null, and null == true is false.
    val deleted = withTimeoutOrNull(10_000) { awaitDeleteChannel(done) } == true
    if (!deleted) {
        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.EVENT,
            "DeleteChannel[$slotIndex] not acked (ERR or timeout)",
        )
        return false
    }
    // The id and secret are forgotten only after the acknowledgement, so a failed delete keeps
    // them.
    stateMutex.withLock {
        channelIndexToId.remove(slotIndex)
        channelSecretsByIndex.remove(slotIndex)
    }
    return true
}
