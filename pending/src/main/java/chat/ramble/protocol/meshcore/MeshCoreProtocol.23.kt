/*
 * Runs the resend loop for MeshCore direct messages. Each armed message gets a coroutine in the
 * protocol scope. The coroutine waits for the latest send result, works out a backoff delay and
 * shows the countdown on the retry board. After the delay it either marks the message failed or
 * rebuilds and resends the contact frame. The loops share pendingSends and dmRetries with the rest
 * of the class, and a loop keeps resending only while it is still the dmRetries entry for its
 * message id.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.domain.model.DmRetryStatus
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.SendState
import chat.ramble.domain.model.isRetrying
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.util.currentTimeMs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    private val nodeId: String,
    private val messageRepository: MessageRepository,
    private val debugLog: DebugLogManager,
    private val retryBoard: DmRetryBoard,
    private val dmRetryPolicy: suspend (remotePeerId: String) -> MeshCoreDmRetryPolicy,
) {

    /**
     * Stays null until a scope is set, and while it is null armDmRetries returns before
     * registering or starting anything.
     */
    private var protocolScope: CoroutineScope? = null

    private val framer = MeshCoreFramer()

    /**
     * The resend step holds this lock so that the ownership check, the attempt bump, the queueing
     * and the send happen as one step.
     */
    private val stateMutex = Mutex()
    /**
     * Only used as the device label in debug log entries.
     */
    private var myDeviceName: String = "Unknown"

    // Ordered.
    private val pendingSends = ArrayDeque<PendingSend>()

    // messageId -> the retry loop currently responsible for that direct message.
    private val dmRetries = mutableMapOf<String, DmRetry>()

    // What is needed to resend a direct message frame to a contact.
    private class DmRecovery(
        val contactId: String,
        val frame: ByteArray,
    )

    // Starts the retry loop for a direct message: it waits for the send result,
    // backs off, resends under the state lock, and stops once the message is
    // delivered, failed or given up on.
    private fun armDmRetries(retry: DmRetry) {
        val scope = protocolScope ?: return
        // Registering a new retry under an existing id replaces the old one. The old loop then
        // exits at its ownership check, and its finally block will not remove the new entry.
        dmRetries[retry.messageId] = retry
        retry.job = scope.launch {
            try {
                val policy = try {
                    dmRetryPolicy(retry.contactId)
                } catch (e: Exception) {
                    // Cancellation is rethrown so that stopping the job is not turned into a
                    // fallback to the STANDARD policy.
                    if (e is CancellationException) throw e
                    MeshCoreDmRetryPolicy.STANDARD
                }
                val maxAttempts = policy.totalAttempts
                var latestAck = false
                while (true) {
                    // If no send result arrives within 10 s, the loop assumes a first wait of 15 s
                    // and keeps the previous ack flag.
                    val (firstWait, acked) = withTimeoutOrNull(10_000L) {
                        retry.awaitSent()
                    } ?: (15_000L to latestAck)
                    latestAck = acked
                    // Twice the first wait, times the policy's backoff for every
                    // earlier try, kept between 10 s and 2 min.
                    var scaled = firstWait * 2.0
                    repeat(retry.attempts - 1) { scaled *= policy.backoff }
                    // Example: firstWait 5000 on attempt 3 with backoff 1.5 gives 10000 × 1.5 ×
                    // 1.5 = 22500 ms. A firstWait of 3000 on attempt 1 gives 6000, which is raised
                    // to 10000.
                    val wait = scaled.toLong().coerceIn(10_000L, 120_000L)
                    // Once the last try is used, the loop still waits the full delay before
                    // failing, so that try has time to be acknowledged.
                    val giveUp = retry.attempts >= maxAttempts
                    val at = currentTimeMs() + wait
                    retryBoard.set(
                        retry.messageId,
                        if (giveUp) {
                            DmRetryStatus(
                                attempt = retry.attempts,
                                max = maxAttempts,
                                giveUpAt = at,
                                acked = acked,
                            )
                        } else {
                            DmRetryStatus(
                                attempt = retry.attempts,
                                max = maxAttempts,
                                nextRetryAt = at,
                                acked = acked,
                            )
                        },
                    )
                    delay(wait)
                    // The message is reread after the delay. If it is missing, delivered or
                    // failed, the loop ends without touching the board.
                    val msg = messageRepository.getById(retry.messageId)
                    if (msg == null ||
                        msg.sendState == SendState.DELIVERED ||
                        msg.sendState == SendState.FAILED
                    ) return@launch
                    if (giveUp) {
                        // This status has neither a next-retry time nor a give-up time, so the
                        // board no longer shows a countdown.
                        retryBoard.set(
                            retry.messageId,
                            DmRetryStatus(retry.attempts, maxAttempts),
                        )
                        messageRepository.updateSendState(
                            retry.messageId,
                            SendState.FAILED,
                            msg.relays,
                            null,
                            null,
                            "No acknowledgement",
                        )
                        debugLog.log(
                            nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                            "DM ${retry.messageId.takeLast(20)}: no ACK after ${retry.attempts} tries"
                        )
                        return@launch
                    }
                    // Once the saved-route tries are used up without an
                    // acknowledgement, the path is dropped so the remaining
                    // tries flood.
                    if (retry.attempts == policy.pathAttempts && !acked) {
                        debugLog.log(
                            nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                            "DM to ${retry.contactId}: saved route unconfirmed after " +
                                "${retry.attempts} tries, the rest flood"
                        )
                        try {
                            // A failed path reset is ignored, apart from cancellation, and the
                            // resend still goes ahead.
                            resetContactPath(retry.contactId)
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                        }
                    }
                    stateMutex.withLock {
                        // A loop that was replaced or removed from dmRetries stops here instead of
                        // sending a duplicate.
                        if (dmRetries[retry.messageId] !== retry) return@launch
                        // The attempt is counted under the lock, and a fresh deferred is set so
                        // the next awaitSent waits for this try's result and not an old one.
                        retry.attempts++
                        retry.sent = CompletableDeferred()
                        applyDmScope(retry.contactId)
                        // The retry count in the frame is the number of earlier tries, so the
                        // second try sends 1.
                        val bytes = framer.buildSendContactTextMessage(
                            retry.toPubkey,
                            retry.wireText,
                            retry.unixSeconds,
                            retryCount = retry.attempts - 1,
                        )
                        // The pending send is queued before the frame goes out. It carries the
                        // built frame as DmRecovery so the message can be resent to the same
                        // contact.
                        pendingSends.addLast(
                            PendingSend(
                                retry.messageId,
                                PendingSend.Kind.CONTACT_DM,
                                recovery = DmRecovery(retry.contactId, bytes),
                            )
                        )
                        debugLog.log(
                            nodeId, myDeviceName, DebugLogEntry.Direction.OUT,
                            "DM ${retry.messageId.takeLast(20)}: try ${retry.attempts} of $maxAttempts"
                        )
                        val success = sendMessageFrame(bytes, retry.messageId)
                        // If the frame could not be sent, the loop ends and the board keeps its
                        // last status.
                        if (!success) return@launch
                        // The attempt count is stored only after a send succeeded.
                        messageRepository.updateTxAttempts(retry.messageId, retry.attempts)
                    }
                }
            } catch (e: CancellationException) {
                // Cancelled by something other than the user: don't leave the
                // board showing a retry in progress.
                if (!retry.stoppedByUser) {
                    val current = retryBoard.status.value[retry.messageId]
                    // Only a status still marked as retrying is cleared, so a final give-up status
                    // stays on the board.
                    if (current != null && current.isRetrying) {
                        retryBoard.clear(retry.messageId)
                    }
                }
                throw e
            } catch (e: Exception) {
                debugLog.log(
                    nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                    "DM retry stopped: ${e.message}"
                )
                // Any other error ends the loop with a log entry and removes the message from the
                // board.
                retryBoard.clear(retry.messageId)
            } finally {
                // NonCancellable lets the removal run even while the job is being cancelled. The
                // two-argument remove leaves a newer retry under the same id in place.
                withContext(NonCancellable) {
                    dmRetries.remove(retry.messageId, retry)
                }
            }
        }
    }
}
