/*
 * Writes a channel slot's name and secret. Live slots need a 16-byte secret and update shared
 * state at once under stateMutex. Other slots are framed and sent with a pending CONTROL entry,
 * and state changes only once that entry completes true within ten seconds.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.protocol.LiveChannel
import chat.ramble.protocol.LiveChannels
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.withLock

/** Set (or overwrite) channel [slotIndex] to [secret] with [name]. */
internal suspend fun MeshCoreProtocol.sendSetChannelBlock(slotIndex: Int, secret: ByteArray, name: String): Boolean {
    if (LiveChannels.isLive(slotIndex)) {
        if (secret.size != 16) return false
        stateMutex.withLock {
            live.channels = live.channels.filter { it.index != slotIndex } + LiveChannel(slotIndex, name, secret)
            upsertChannelAndEmit(slotIndex, name, secret)
        }
        return true
    }
    val out = framer.buildSetChannel(slotIndex, name, secret)
    val done = CompletableDeferred<Boolean>()
    stateMutex.withLock {
        // The entry is queued before sending, and both happen under the lock, so a reply that
        // arrives right after the send finds its entry.
        pendingSends.addLast(MeshCoreProtocol.PendingSend(null, MeshCoreProtocol.PendingSend.Kind.CONTROL, done))
        try {
            framer.send(out)
        } catch (e: Exception) {
            // Only this call's entry is dropped, matched by identity, and cancellation is still
            // rethrown.
            pendingSends.removeAll { it.completion === done }
            if (e is CancellationException) throw e
            debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                "SetChannel[$slotIndex] \"$name\" transport error: ${e.message}")
            return false
        }
    }
    // A timeout gives null and a false completion fails the equality check, so either one counts
    // as not acked.
    val acked = withTimeoutOrNull(10_000L) { awaitSetChannelAck(done) } == true
    if (!acked) {
        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
            "SetChannel[$slotIndex] \"$name\" not acked (ERR or timeout)")
        return false
    }
    stateMutex.withLock {
        upsertChannelAndEmit(slotIndex, name, secret)
    }
    return true
}
