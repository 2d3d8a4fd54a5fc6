/*
 * Schedules repeat sends of channel text messages for a MeshCore radio until the message leaves
 * the pending states or the policy's retries are used up. Each retry waits, then locks a shared
 * mutex to re-read the message from the repository, build a frame from either the live-channel
 * path or the framer, register the pending repeat, send it and record the attempt count. The retry
 * loop only starts if a coroutine scope has been set.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.protocol.LiveChannels
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    private val messageRepository: MessageRepository,
    private val debugLog: DebugLogManager,
    private val nodeId: String,
    private val channelRetryPolicy: suspend () -> MeshCoreDmRetryPolicy,
) {
    /**
     * While null, armChannelRetries returns at once and no retries are scheduled.
     */
    private var protocolScope: CoroutineScope? = null

    /**
     * Held across the state check and the send, so a message's state cannot change between being
     * checked and being re-sent.
     */
    private val stateMutex = Mutex()

    /**
     * A random value in 0..255 that is fixed for this instance and handed to the framer.
     */
    private val appStartTag = Random.nextInt(0, 256)
    private val framer = MeshCoreFramer(appStartTag)

    /**
     * Used here only as the device label on debug log entries.
     */
    private var myDeviceName: String = ""

    /** A frame built for a live channel; a null [frame] means the message must not be sent. */
    private class LiveFrame(
        val frame: ByteArray?,
        val failure: String?,
        val scope: String,
    )

    /**
     * Re-sends a channel text message with growing back-off until it is no longer
     * pending (sending or sent) or the retries from the policy run out.
     */
    private fun armChannelRetries(
        messageId: String,
        channelIndex: Int,
        channelId: String,
        wireText: String,
        unixSeconds: Int,
    ) {
        val scope = protocolScope ?: return
        scope.launch {
            // If the policy lookup throws, retries use STANDARD; cancellation is rethrown so
            // cancelling the scope ends the loop.
            val policy = try {
                channelRetryPolicy()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                MeshCoreDmRetryPolicy.STANDARD
            }
            // The first try is the original send, so channelRetries = 2 gives totalTries = 3 and
            // retry attempts 2 and 3.
            val totalTries = policy.channelRetries + 1
            // The first wait is 20 s and grows by the backoff factor, e.g. backoff 1.5 gives waits
            // of 20 s then 30 s.
            var delayMs = 20000.0
            for (attempt in 2..totalTries) {
                delay(delayMs.toLong())
                delayMs *= policy.backoff
                val keepGoing = stateMutex.withLock {
                    val message = messageRepository.getById(messageId) ?: return@withLock false
                    if (message.sendState != SendState.SENDING && message.sendState != SendState.SENT) {
                        return@withLock false
                    }
                    // Each retry gets a distinct timestamp so the radio does not drop it as a duplicate.
                    val retrySeconds = unixSeconds + attempt - 1
                    val live = if (LiveChannels.isLive(channelIndex)) {
                        liveGroupText(channelIndex, wireText, retrySeconds, channelId)
                    } else {
                        null
                    }
                    // A live channel that yields no frame stops all further retries.
                    if (live != null && live.frame == null) return@withLock false
                    val bytes = live?.frame ?: framer.buildSendChannelTextMessage(channelIndex, wireText, retrySeconds)
                    if (live == null) {
                        applyFloodScope(channelId)
                    }
                    registerPendingRepeat(channelIndex, wireText, retrySeconds, messageId, attempt)
                    sendControlFrame(bytes, PendingSend.Kind.CONTROL)
                    messageRepository.updateTxAttempts(messageId, attempt)
                    debugLog.log(
                        nodeId,
                        myDeviceName,
                        DebugLogEntry.Direction.OUT,
                        "Channel message " + messageId.takeLast(20) +
                            ": no repeat heard, try " + attempt + " of " + (policy.channelRetries + 1),
                    )
                    true
                }
                // Stops at the first false, that is, when the message is gone or no longer
                // pending.
                if (!keepGoing) return@launch
            }
        }
    }
}
