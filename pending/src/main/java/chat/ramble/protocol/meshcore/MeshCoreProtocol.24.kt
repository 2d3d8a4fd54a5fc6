/*
 * Sends commands to a MeshCore device and correlates them with the device's answers. Every command
 * that changes shared state runs under stateMutex. Identity commands queue a PendingSend holding a
 * CompletableDeferred, send the frame, then wait for that deferred outside the lock, with a
 * timeout. Adverts also emit an outgoing activity record on the event flow. Delivery-retry tasks
 * live in dmRetries until cancelRetries removes them and updates the shared retry board.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * MeshCore protocol orchestrator.
 */
class MeshCoreProtocol internal constructor(
    internal val nodeId: String,
    internal val debugLog: DebugLogManager,
    private val retryBoard: DmRetryBoard,
    internal val framer: MeshCoreFramer
) {

    /**
     * Guards pendingSends and dmRetries. An identity command queues its entry and sends its frame
     * within one lock hold, so the queue order follows the order frames were sent.
     */
    internal val stateMutex = Mutex()

    /**
     * With no replay, an emit with no subscriber is dropped at once. With subscribers, emit
     * suspends only after 64 extra events are buffered.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>(extraBufferCapacity = 64)

    // Identity
    internal var myDeviceName: String = ""
    /**
     * Read by broadcastAdvert to derive the fromId of the outgoing advert activity.
     */
    private var myPublicKey: ByteArray = ByteArray(0)
    /**
     * Starts false and is only ever set to true here, after a successful key import.
     */
    private val _privateKeyImportSupported: MutableStateFlow<Boolean> = MutableStateFlow(false)
    // Outbound-send correlation queue.
    internal val pendingSends: ArrayDeque<PendingSend> = ArrayDeque()
    // Active DM delivery-retry tasks keyed by message row id.
    internal val dmRetries = mutableMapOf<String, DmRetry>()

    // ── Identity ──────────────────────────────────────────────────────────────

    /** Broadcast our identity to nearby nodes. */
    suspend fun broadcastAdvert(name: String, flood: Boolean = true) {
        // The advert event is emitted while the lock is still held. A full event buffer therefore
        // stalls other locked commands until collectors catch up.
        stateMutex.withLock {
            val frame = framer.buildSendSelfAdvert(flood)
            sendControlFrame(frame, PendingSend.Kind.CONTROL)
            // Advert activity on the sending side.
            _events.emit(
                ProtocolEvent.ActivityReceived(
                    ActivityRecord(
                        id = "$nodeId:activity:ADVERT:${currentTimeMs()}:out",
                        nodeId = nodeId,
                        fromId = Contact.idFromPublicKey(myPublicKey),
                        type = ActivityType.ADVERT,
                        timestamp = currentTimeMs(),
                        outgoing = true,
                        payloadJson = Json.encodeToString(
                            ActivityPayload.serializer(),
                            ActivityPayload.Advert(name = myDeviceName)
                        )
                    )
                )
            )
        }
    }

    /**
     * Set the device/advert name and wait for the firmware's answer.
     */
    suspend fun setAdvertName(name: String): MeshCoreIdentityOutcome =
        awaitIdentityCommand(framer.buildSetAdvertName(name), PendingSend.Kind.CONTROL_IDENTITY, "SetAdvertName")

    /**
     * Import a 64-byte MeshCore private key. A key of any other length is rejected with
     * [MeshCoreErrorCode.ILLEGAL_ARGUMENT] without contacting the device. On success marks
     * private-key import as supported.
     */
    suspend fun importPrivateKey(privateKey: ByteArray): MeshCoreIdentityOutcome {
        // Checked before the lock is taken, so a rejected key neither queues a PendingSend nor
        // sends a frame.
        if (privateKey.size != 64) {
            return MeshCoreIdentityOutcome.Rejected(MeshCoreErrorCode.ILLEGAL_ARGUMENT)
        }
        val outcome = awaitIdentityCommand(
            framer.buildImportPrivateKey(privateKey),
            PendingSend.Kind.CONTROL_IDENTITY,
            "ImportPrivateKey"
        )
        // Rejected and NoAnswer leave the flag unchanged.
        if (outcome is MeshCoreIdentityOutcome.Ok) _privateKeyImportSupported.value = true
        return outcome
    }

    /** Request the device's private key. */
    suspend fun exportPrivateKey(): MeshCoreIdentityOutcome =
        awaitIdentityCommand(
            framer.buildExportPrivateKey(),
            PendingSend.Kind.CONTROL_EXPORT_KEY,
            "ExportPrivateKey"
        )

    /**
     * Sends the app-start frame as a self-info request. Both Rejected and NoAnswer map to false.
     */
    suspend fun refreshSelfInfo(): Boolean {
        // Await the self-info round trip and report whether the device answered with success.
        val outcome = awaitIdentityCommand(
            framer.buildAppStart("Ramble"),
            PendingSend.Kind.CONTROL_SELF_INFO,
            "RefreshSelfInfo"
        )
        return outcome is MeshCoreIdentityOutcome.Ok
    }

    /**
     * Send an identity command and wait for the answer delivered through
     * [PendingSend.identityCompletion]. A transport error or a timeout yields
     * [MeshCoreIdentityOutcome.NoAnswer].
     */
    private suspend fun awaitIdentityCommand(
        frame: ByteArray,
        kind: PendingSend.Kind,
        label: String
    ): MeshCoreIdentityOutcome = withContext(Dispatchers.Default) {
        // Created before the lock so the same instance can be queued and later matched by
        // identity.
        val completion = CompletableDeferred<MeshCoreIdentityOutcome>()
        stateMutex.withLock {
            // The entry is queued before the frame goes out. This way an answer that arrives right
            // after the send already finds an entry waiting for it.
            pendingSends.addLast(PendingSend(null, kind, identityCompletion = completion))
            try {
                framer.send(frame)
            } catch (e: Exception) {
                // Removal matches by reference, so only this call's entry leaves the queue.
                // Cancellation is rethrown after this cleanup; any other failure becomes NoAnswer.
                pendingSends.removeAll { it.identityCompletion === completion }
                if (e is CancellationException) throw e
                debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT, "$label transport error: ${e.message}")
                return@withContext MeshCoreIdentityOutcome.NoAnswer
            }
        }
        // Waiting happens outside the lock so other commands can proceed meanwhile. The result is
        // null only when 15000 ms pass without completion.
        val result = withTimeoutOrNull(IDENTITY_COMMAND_TIMEOUT_MS) { completion.await() }
        if (result == null) {
            debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT, "$label timed out after ${IDENTITY_COMMAND_TIMEOUT_MS}ms")
            return@withContext MeshCoreIdentityOutcome.NoAnswer
        }
        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT, "$label: $result")
        result
    }

    // ── Outbound-send helpers ──────────────────────────────────────────────────

    /** Stop any active delivery-retry task for the message and clear its retry status fields. */
    suspend fun cancelRetries(rowId: String) {
        // Remove the entry under the lock; cancel outside it.
        val entry = stateMutex.withLock { dmRetries.remove(rowId) } ?: return
        // Set on the entry just removed from the map, so any code still holding that entry can see
        // that the user stopped it.
        entry.stoppedByUser = true
        entry.job?.cancel()
        val existing = retryBoard.status.value[rowId]
        // Only rows that already have a status are touched. copy clears task and manual and keeps
        // every other field.
        existing?.let { retryBoard.set(rowId, it.copy(task = null, manual = null)) }
        // takeLast keeps the last 20 characters; a shorter id is logged whole.
        debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
            "DM ${rowId.takeLast(20)}: retries stopped by the user")
    }

    private companion object {
        /**
         * Counted from after the frame has been sent, since the timeout starts only once the lock
         * is released.
         */
        const val IDENTITY_COMMAND_TIMEOUT_MS = 15_000L
    }
}
