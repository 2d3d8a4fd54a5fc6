/*
 * Tracks what a MeshCore radio reports about itself and keeps the stored send state of outgoing
 * messages in step with the link. Every frame goes out through the framer. Control frames queue a
 * PendingSend before they are sent, so replies can be matched in send order. When a message frame
 * cannot be handed over, or the link drops, the stored message leaves SENDING for FAILED or
 * UNCONFIRMED. pendingSends is shared by these paths, and settleInFlightSends changes it under
 * stateMutex.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.domain.model.PathReception
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.HopSampleRepository
import chat.ramble.domain.repository.MeshCoreRegionRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.domain.repository.RelaySignalRepository
import chat.ramble.domain.repository.SignalSampleRepository
import chat.ramble.protocol.Transport
import chat.ramble.protocol.TransportSendException
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.collections.ArrayDeque
import kotlin.coroutines.cancellation.CancellationException

/**
 * The delay and yield functions default to the coroutine library's delay and yield, and can be
 * swapped for other functions.
 */
class MeshCoreProtocol(
    address: String,
    transport: Transport,
    nodeRepository: NodeRepository,
    channelRepository: ChannelRepository,
    channelAssignmentRepository: ChannelAssignmentRepository,
    networkChannelRepository: NetworkChannelRepository,
    internal val messageRepository: MessageRepository,
    contactRepository: ContactRepository,
    activityRepository: ActivityRepository,
    signalSampleRepository: SignalSampleRepository,
    relaySignalRepository: RelaySignalRepository,
    hopSampleRepository: HopSampleRepository,
    pathObservationRepository: PathObservationRepository,
    regionRepository: MeshCoreRegionRepository,
    debugLog: DebugLogManager,
    isEnabled: () -> Boolean = { true },
    repeatWatch: MeshCoreRepeatWatch = MeshCoreRepeatWatch(),
    dmRetryBoard: DmRetryBoard = DmRetryBoard(),
    delayFn: suspend (Long) -> Unit = { delay(it) },
    yieldFn: suspend () -> Unit = { yield() },
    retryDelayFn: suspend (Long) -> Unit = { delay(it) },
    verboseLogging: Boolean = false,
) {

    internal val framer: MeshCoreFramer
    // Held by settleInFlightSends while it reads and prunes pendingSends.
    internal val stateMutex: Mutex

    val events: SharedFlow<ProtocolEvent>
    val sharesPositionInAdvert: StateFlow<Boolean?>
    val pathHashMode: StateFlow<Int?>
    val autoAdd: StateFlow<MeshCoreAutoAdd?>
    val contactsFull: StateFlow<Boolean>
    val defaultScopeName: StateFlow<String?>
    val defaultScopeKnown: StateFlow<Boolean>
    val firmwareVerCode: StateFlow<Int?>

    private var myHexId: String?
    internal var myDeviceName: String?
    private var myPublicKey: ByteArray

    val privateKeyImportSupported: StateFlow<Boolean?>
    val privateKeyExportSupported: StateFlow<Boolean?>

    private var maxChannels: Int

    // Sends awaiting a response from the radio, resolved strictly in send order.
    internal val pendingSends: ArrayDeque<PendingSend>

    // Receptions collected for one message until the scheduled flush writes them.
    private class StoredReceptions(
        val ownPath: List<String>,
        val known: List<PathReception>,
    ) {
        // Job of the scheduled write for these receptions, or null when none is scheduled.
        var flush: Job? = null
    }

    // Null while the radio has not reported a public key.
    fun selfPublicKey(): ByteArray? {
        // Read once into a local, so the check and the return see the same array even if the field
        // is reassigned.
        val key = myPublicKey
        return if (key.isNotEmpty()) key else null
    }

    fun selfDeviceName(): String? = myDeviceName

    fun selfHexId(): String? = myHexId

    fun getMaxGroupChannels(): Int = maxChannels

    private suspend fun sendControlFrame(bytes: ByteArray, kind: PendingSend.Kind) {
        // Queued before sending, so a reply that arrives at once already finds its entry. A null
        // messageId marks it as control, and settleInFlightSends leaves such entries queued.
        pendingSends.addLast(PendingSend(null, kind))
        framer.send(bytes)
    }

    // Returns false when the frame could not be handed to the transport; the message is then marked.
    private suspend fun sendMessageFrame(bytes: ByteArray, messageId: String): Boolean {
        return try {
            framer.send(bytes)
            true
        } catch (e: CancellationException) {
            markSendFailed(messageId, "send interrupted")
            throw e
        } catch (e: Exception) {
            // A transport that says the bytes may have reached the radio gets UNCONFIRMED rather
            // than FAILED, since the message may still have gone out.
            if (e is TransportSendException && e.mayHaveArrived) {
                markSendFailed(messageId, "the link to the radio dropped while sending", SendState.UNCONFIRMED)
            } else {
                markSendFailed(messageId, e.message ?: "transport error")
            }
            false
        }
    }

    // Runs even when the caller is cancelled, so the stored state never stays SENDING.
    private suspend fun markSendFailed(messageId: String, reason: String, state: SendState = SendState.FAILED) {
        withContext(NonCancellable) {
            // Drops this message's queued entry, so a later reply is not matched to a send that
            // has already been settled.
            pendingSends.removeAll { it.messageId == messageId }
            val message = messageRepository.getById(messageId) ?: return@withContext
            // Only SENDING is overwritten, so a message that was already confirmed or failed keeps
            // its state; a missing message is skipped.
            if (message.sendState == SendState.SENDING) {
                messageRepository.updateSendState(messageId, state, message.relays, null, null, reason)
            }
        }
    }

    // Drops every pending message send and marks those still SENDING as unconfirmed.
    internal suspend fun settleInFlightSends() {
        // The IDs are collected and removed under the lock, and the slower repository writes
        // happen after it is released. For example, a queue of [control, A, B] yields [A, B] and
        // leaves [control].
        val inFlight = stateMutex.withLock {
            val ids = pendingSends.mapNotNull { it.messageId }
            pendingSends.removeAll { it.messageId != null }
            ids
        }
        for (messageId in inFlight) {
            val message = messageRepository.getById(messageId)
            // Messages deleted meanwhile or already settled are left as they are.
            if (message != null && message.sendState == SendState.SENDING) {
                messageRepository.updateSendState(
                    messageId,
                    SendState.UNCONFIRMED,
                    message.relays,
                    null,
                    null,
                    "the link to the radio dropped while sending",
                )
            }
        }
    }
}
