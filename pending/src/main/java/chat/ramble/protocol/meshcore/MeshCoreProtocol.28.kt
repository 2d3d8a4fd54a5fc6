/*
 * Sends MeshCore control frames to remove a contact, reset a contact's route and start a trace,
 * and records matching activity entries and debug log lines. Every public call runs inside
 * stateMutex, so frame sends, repository updates and pending-trace bookkeeping from different
 * coroutines never interleave. A trace's tag is the key into pendingTraces, where its entry waits
 * for a TRACE_DATA event.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.util.currentTimeMs
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    private val nodeId: String,
    private val contactRepository: ContactRepository,
    private val activityRepository: ActivityRepository,
    private val debugLog: DebugLogManager,
) {

    // ── State ─────────────────────────────────────────────────────────────────

    private val framer = MeshCoreFramer()

    private var myDeviceName = ""
    /**
     * When null, resetContactPath still sends the reset frame but neither clears a stored path nor
     * records an activity.
     */
    @Volatile private var cachedNetworkId: String? = null
    private val stateMutex = Mutex()

    /** Pending trace-packet entries awaiting TRACE_DATA events, keyed by the tag sent with the trace. */
    private val pendingTraces: MutableMap<Int, PendingTrace> = ConcurrentHashMap()

    suspend fun removeContact(publicKey: ByteArray) {
        stateMutex.withLock {
            // The frame is sent before the log line, and only the first 12 hex characters of the
            // key are logged.
            sendControlFrame(framer.buildRemoveContact(publicKey), PendingSend.Kind.CONTROL)
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.OUT,
                "RemoveContact: pubKey=${publicKey.toHex().take(12)}...",
            )
        }
    }

    suspend fun resetContactPath(contactId: String) {
        stateMutex.withLock {
            val contact = contactRepository.getById(contactId)
            // A missing contact or a null key returns early, so no frame is sent.
            val publicKey = contact?.publicKey ?: return
            val frame = framer.buildResetPath(publicKey)

            // Only record a path-reset activity when a stored outbound path is being cleared.
            val networkId = cachedNetworkId
            // This must be read before the path is cleared on the next step, or it would always be
            // false and no activity would be recorded.
            val hadPath = networkId != null &&
                contactRepository.getPresence(contactId, networkId)?.outboundPath?.isNotEmpty() == true

            // Stores an empty path with a length of 0 under the cached network.
            cachedNetworkId?.let { contactRepository.updateOutboundPath(contactId, it, emptyList(), 0) }

            if (hadPath) {
                val now = currentTimeMs()
                activityRepository.insert(
                    ActivityRecord(
                        id = "meshcore-path-reset:$nodeId:$contactId:$now",
                        nodeId = nodeId,
                        contactId = contactId,
                        type = ActivityType.TRACEROUTE,
                        timestamp = now,
                        isOutgoing = true,
                    )
                )
            }

            sendControlFrame(frame, PendingSend.Kind.CONTROL)
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.OUT,
                "Path: reset contact=${contact.hexUserId}",
            )
        }
    }

    suspend fun sendTraceVia(
        contactId: String,
        pathBytes: ByteArray,
        outLegLen: Int? = null,
        metaJson: String? = null,
        pathSz: Int = 0,
    ): String {
        stateMutex.withLock {
            // Tag mixes the clock with the path so concurrent traces get distinct keys.
            val tag = (currentTimeMs() and 0x7fffffffL).toInt() xor pathBytes.contentHashCode()
            val now = currentTimeMs()
            val traceId = "meshcore-trace:$contactId:$now"
            // Stale entries are swept out before the new one is added.
            sweepPendingTraces(now)
            pendingTraces[tag] = PendingTrace(traceId, contactId, now, outLegLen)
            activityRepository.insert(
                ActivityRecord(
                    id = traceId,
                    nodeId = nodeId,
                    contactId = contactId,
                    type = ActivityType.TRACEROUTE,
                    timestamp = now,
                    durationMs = null,
                    hopCount = null,
                    metadata = metaJson,
                    isOutgoing = true,
                )
            )

            // Only the low two bits of pathSz are sent, so 6 becomes 2. An empty path is passed as
            // null.
            val frame = framer.buildSendTrace(tag, 0, pathSz and 3, if (pathBytes.isNotEmpty()) pathBytes else null)
            sendControlFrame(frame, PendingSend.Kind.CONTROL)
            debugLog.log(
                nodeId,
                myDeviceName,
                DebugLogEntry.Direction.OUT,
                "Trace: sent via=${pathBytes.toHex()} tag=${tag.toString(16)}",
            )
            // The returned id is the id of the activity record inserted above.
            return traceId
        }
    }
}
