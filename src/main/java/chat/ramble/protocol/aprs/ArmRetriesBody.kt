/*
 * Retries one pending direct message on a fixed delay schedule and publishes progress to the retry
 * board. On the last retry it clears a named via path so that send floods. Afterwards it waits a
 * 60-second acknowledgement budget and marks the row failed if the same entry is still pending.
 * Cancellation propagates, and other errors end the retries with a debug log entry.
 */
package chat.ramble.protocol.aprs

import chat.ramble.debug.DebugLogEntry
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.DmRetryStatus
import chat.ramble.domain.model.SendState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun AprsProtocol.armRetriesBody(
    pending: AprsProtocol.PendingDm,
    maxAttempts: Int,
    key: String,
) {
    try {
        // One retransmission after each delay in the retry schedule.
        var attempt = 1
        for ((retry, delayMs) in AprsProtocol.RETRY_DELAYS_MS.withIndex()) {
            delay(delayMs)
            // Stop once this entry was removed or replaced.
            val stillPending = stateMutex.withLock { pendingDms[key] === pending }
            if (!stillPending) return
            // Without a station, the loop stops retrying but still reports status and runs the
            // final wait.
            val station = station() ?: break
            // On the last retry, drop an unanswered named path and flood
            // instead.
            if (pending.via != null && retry == AprsProtocol.RETRY_DELAYS_MS.lastIndex) {
                pending.via = null
                store.dropDmDigipeaters(Contact.aprsId(pending.to))
                debugLog.log(
                    nodeId = nodeId,
                    nodeShortName = logName,
                    direction = DebugLogEntry.Direction.EVENT,
                    summary = "DM to ${pending.to}: named path unanswered, flooding",
                )
            }
            try {
                transmit(station, pending.path, pending.info, pending.via)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Transmit failed: stop retrying and go on to the final wait.
                break
            }
            attempt++
            val next = AprsProtocol.RETRY_DELAYS_MS.getOrNull(retry + 1)
            // Null after the last delay, so the board is then updated only by the final status
            // below.
            if (next != null) {
                retryBoard.set(pending.rowId, DmRetryStatus(attempt, maxAttempts, clock() + next))
            }
        }
        retryBoard.set(pending.rowId, DmRetryStatus(attempt, maxAttempts, nextAttemptAtMs = null, giveUpAtMs = clock() + 60_000L))
        // Wait out the 60-second acknowledgement budget.
        delay(60_000L)
        var failed = false
        stateMutex.withLock {
            // If the entry was removed or replaced during the wait, the row is left unchanged.
            if (pendingDms[key] === pending) {
                pendingDms.remove(key)
                failed = true
            }
        }
        if (failed) {
            retryBoard.set(pending.rowId, DmRetryStatus(attempt, maxAttempts))
            store.updateSendState(pending.rowId, SendState.FAILED, atMs = null, error = "No acknowledgement")
        }
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        debugLog.log(
            nodeId = nodeId,
            nodeShortName = logName,
            direction = DebugLogEntry.Direction.EVENT,
            summary = "DM retry to ${pending.to} stopped: ${e.message}",
        )
    }
}
