/*
 * Sends MeshCore path discovery requests and matches the node's responses to them.
 * sendPathDiscovery runs under stateMutex. It checks the contact's key, drops any waiting regions
 * query, stores a single pending request, writes an outgoing traceroute activity row, and only
 * then sends the control frame. handlePathDiscoveryResponse checks each response against that one
 * pending slot by hex prefix and age. On a match it fills in the activity row and records the
 * inbound path. Only one discovery can wait at a time, so a new request overwrites the previous
 * one.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale

class MeshCoreProtocol(
    internal val nodeId: String,
    private val contactRepository: ContactRepository,
    private val activityRepository: ActivityRepository,
    private val pathObservationRepository: PathObservationRepository,
    internal val debugLog: DebugLogManager,
    internal val framer: MeshCoreFramer,
    internal var myDeviceName: String
) {
    @Volatile
    private var cachedNetworkId: String? = null

    /**
     * Single slot. It is set by sendPathDiscovery and cleared by a matching response or by any
     * response that arrives after 90 seconds.
     */
    private var pendingPathDiscovery: PendingPathDiscovery? = null

    private var pendingRegionsQuery: PendingRegionsQuery? = null

    /** Serializes frame writes + applier mutations so commands never interleave. */
    internal val stateMutex = Mutex()

    /**
     * Sends a path discovery request to a contact. Returns the id of the created
     * activity row, or null when the contact is unknown or has no full public key.
     */
    suspend fun sendPathDiscovery(contactId: String): String? = stateMutex.withLock {
        val contact = contactRepository.getById(contactId)
        val publicKey = contact?.publicKey
        // Keys shorter than 32 bytes are rejected here, before any state changes, so no activity
        // row or pending request is created.
        if (contact == null || publicKey == null || publicKey.size < 32) {
            debugLog.log(
                nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                "Path discovery: cannot send — " + if (contact == null) {
                    "unknown contact $contactId"
                } else {
                    "no full public key for ${contact.hexUserId} (overheard-only, not in the node's contact table)"
                }
            )
            return@withLock null
        }
        val now = currentTimeMs()
        // A path discovery replaces any regions query still waiting for its answer.
        if (pendingRegionsQuery != null) {
            debugLog.log(
                nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                "Path discovery: cancels pending regions query to ${pendingRegionsQuery?.repeaterHex}"
            )
            pendingRegionsQuery = null
        }
        applyDmScope(contactId)
        // Contact id plus send time, e.g. "meshcore-path-discovery:c1:5000", so repeated requests
        // to one contact get distinct rows.
        val activityId = "meshcore-path-discovery:$contactId:$now"
        // The hex is lowercased so it compares with the response prefix, which is lowercased too.
        pendingPathDiscovery = PendingPathDiscovery(
            contactId,
            contact.hexUserId.lowercase(Locale.ROOT),
            activityId,
            now
        )
        // The row is inserted before the frame is sent, so it already exists when updateTraceData
        // runs on the response.
        activityRepository.insert(
            ActivityRecord(
                id = activityId,
                nodeId = nodeId,
                contactId = contactId,
                type = ActivityType.TRACEROUTE,
                timestamp = now,
                channelId = null,
                messageId = null,
                rttMs = null,
                isOutgoing = true
            )
        )
        sendControlFrame(framer.buildPathDiscoveryReq(publicKey), PendingSend.Kind.PATH_DISCOVERY)
        debugLog.log(
            nodeId, myDeviceName, DebugLogEntry.Direction.OUT,
            "Path discovery: request contact=${contact.hexUserId}"
        )
        activityId
    }

    private suspend fun handlePathDiscoveryResponse(event: MeshCorePacketParser.Event.PathDiscoveryResponse) {
        val pending = pendingPathDiscovery
        val now = currentTimeMs()
        // Responses are matched against the pending request for up to 90 seconds.
        if (pending == null ||
            now - pending.sentAtMs > 90_000L ||
            !pending.contactHex.startsWith(event.hexPrefix.lowercase(Locale.ROOT))
        ) {
            debugLog.log(
                nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                "Path discovery: response for ${event.hexPrefix} (no pending match)"
            )
            // Only a stale request is dropped. On a prefix mismatch, the fresh request keeps
            // waiting for its own response.
            if (pending != null && now - pending.sentAtMs > 90_000L) {
                pendingPathDiscovery = null
            }
            return
        }
        // Cleared before any writes, so a duplicate response finds nothing pending and is logged
        // as unmatched.
        pendingPathDiscovery = null
        val outPath = event.outPath.map { it.lowercase(Locale.ROOT) }
        val inPath = event.inPath.map { it.lowercase(Locale.ROOT) }
        // Hops are stored comma-joined and lowercase, and the round-trip time is now minus
        // sentAtMs.
        activityRepository.updateTraceData(
            pending.activityId,
            outPath.joinToString(","),
            inPath.joinToString(","),
            null,
            null,
            now - pending.sentAtMs
        )
        // An empty inbound path means a direct link, so there are no hops to record.
        if (inPath.isNotEmpty()) {
            pathObservationRepository.record(
                pending.contactId,
                PathDirection.INBOUND,
                TimestampedPath(inPath, now),
                cachedNetworkId
            )
            recordMeshCorePathAdjacency(cachedNetworkId, inPath, now)
        }
        val outText = outPath.joinToString("→").ifEmpty { "direct" }
        val inText = inPath.joinToString("→").ifEmpty { "direct" }
        debugLog.log(
            nodeId, myDeviceName, DebugLogEntry.Direction.IN,
            "Path discovery: contact=${pending.contactHex} out=$outText in=$inText rtt=${now - pending.sentAtMs}ms"
        )
    }
}
