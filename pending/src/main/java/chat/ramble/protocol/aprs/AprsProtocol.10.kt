/*
 * Handles APRS direct messages and channel resends for one node. Pending DMs sit in a map guarded
 * by a mutex, and their rows are mirrored on the shared retry board. Cancelling finds the DM by
 * row under the lock, stops its job and clears the row's retry fields. Channel resends pick a
 * route by slot, and hashtag routes need the node's network id.
 */
package chat.ramble.protocol.aprs

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.DmRetryBoard
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AprsProtocol(
    private val nodeId: String,
    private val debugLog: DebugLogManager,
    private val store: AprsStore,
    private val retryBoard: DmRetryBoard,
) {

    /**
     * Stays null until set; while null, resends to hashtag slots fail.
     */
    private var networkId: String? = null
    private val stateMutex = Mutex()
    private val pendingDms = HashMap<String, PendingDm>()

    /*
     * Stops the pending retries of the DM behind this row and clears its
     * next-retry details on the retry board. The lookup runs under the
     * state mutex.
     */
    suspend fun cancelRetries(rowId: String) {
        // Only the lookup holds the lock. A row with no pending DM returns without touching the
        // board or the log.
        val pending = stateMutex.withLock { pendingDms.values.find { it.rowId == rowId } }
            ?: return
        pending.job?.cancel()
        // The board changes only if the row already has an entry, and copy keeps its other fields.
        retryBoard.status.value[rowId]?.let {
            retryBoard.set(rowId, it.copy(nextRetryAt = null, retryJob = null))
        }
        debugLog.log(
            nodeId,
            logName,
            DebugLogEntry.Direction.EVENT,
            "DM to ${pending.to}: retries stopped by the user",
        )
    }

    /*
     * Resend one channel message from its row: the three fixed slots go out
     * as a message to ALL, any other slot through its hashtag channel on
     * this node's APRS network.
     */
    suspend fun resendChannel(
        rowId: String,
        slot: Int,
        text: String,
        path: AprsPath,
        replyToId: String?,
        noGate: Boolean = false,
    ): Result<String> {
        // Slots 0 to 2 match FIXED_CHANNELS, so slot 2 goes to ALL, while slot 3 needs a hashtag
        // channel.
        if (slot < 3) return resend(rowId, "ALL", text, path, noGate)
        val network = networkId
            ?: return Result.failure(IllegalStateException("This node has no APRS network."))
        // Takes the first channel with this slot, and fails if there is none.
        val channel = store.hashtagChannels(nodeId, network).firstOrNull { it.slot == slot }
            ?: return Result.failure(IllegalStateException("This channel is not on the node."))
        return sendHashtag(channel, text, path, replyToId, originalRowId = rowId, noGate = noGate)
    }

    companion object {
        val RAMBLE_HARDWARE = "Ramble/APRS"
        /** The gaps between a direct DM's retries. */
        val RETRY_DELAYS_MS = listOf(30_000L, 2 * 60_000L, 5 * 60_000L)
        /** The fixed APRS channels, by slot. */
        val FIXED_CHANNELS = listOf(0 to "General", 1 to "Sydney", 2 to "Tasmania")
    }
}
