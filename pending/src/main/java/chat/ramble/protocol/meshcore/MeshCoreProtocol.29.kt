/*
 * Runs flood-based return-path discovery for a mesh contact over a MeshCore radio link.
 * sendFloodDiscovery holds stateMutex while it checks the contact and path hash mode. It then
 * sends control frames and a ping through the framer, records a pending TRACEROUTE activity and
 * keeps a PendingDiscovery keyed by contact id. When a path comes back, completePendingDiscovery
 * finds that entry, writes the route and round-trip time onto the activity, and removes it. Both
 * methods share pendingDiscoveries, and entries older than 90 seconds are discarded.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.Contact
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.util.currentTimeMs
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    internal val nodeId: String,
    private val contactRepository: ContactRepository,
    private val activityRepository: ActivityRepository,
    internal val debugLog: DebugLogManager,
    internal val framer: MeshCoreFramer,
) {

    /**
     * While this is null, discovery skips clearing the contact's stored outbound path.
     */
    @Volatile private var cachedNetworkId: String? = null
    internal val stateMutex = Mutex()

    /**
     * Null means the firmware has not reported a mode, and sendFloodDiscovery refuses to send.
     */
    private val _pathHashMode = MutableStateFlow<Int?>(null)

    internal var myDeviceName: String? = null

    /**
     * Entries are appended in send order; the discovery ping adds its CONTACT_DM entry here before
     * its frame is sent.
     */
    internal val pendingSends = ArrayDeque<PendingSend>()

    // ===== Contact-path discovery =====
    // Discovery resets the contact's path so the ping floods, switches the radio to
    // 3-byte path hashes for the ping, then restores the previous mode. The returned
    // path completes the pending discovery.

    private val pendingDiscoveries = mutableMapOf<String, PendingDiscovery>()

    // ===== Public API =====

    /**
     * Requests a routed return path for [contactId] with a flood ping.
     * Records a pending `TRACEROUTE` activity that [completePendingDiscovery] fills in
     * when the returned path arrives.
     *
     * @return this discovery's activity id, or null if discovery couldn't be sent
     *   (unknown contact, no full public key, or no path hash mode reported by the firmware).
     *
     *   On success this issues, in order:
     *     1. `RESET_PATH(pk)` so the ping floods rather than reusing the stored route.
     *     2. Clears the contact's stored outbound path (when the network id is known).
     *     3. `SET_PATH_HASH_MODE(2)` if the radio is in another mode.
     *     4. The flood ping text message.
     *     5. `SET_PATH_HASH_MODE` back to the previous mode.
     */
    suspend fun sendFloodDiscovery(contactId: String): String? = stateMutex.withLock {
        val contact = contactRepository.getById(contactId)
        val pk = contact?.publicKey
        val mode = _pathHashMode.value
        // A key shorter than 32 bytes is rejected, for example a 6-byte prefix.
        if (contact == null || pk == null || pk.size < 32 || mode == null) {
            val reason = when {
                contact == null -> "unknown contact $contactId"
                pk == null || pk.size < 32 -> "no full public key for ${contact.hexUserId} (overheard-only, not in the node's contact table)"
                else -> "firmware reports no path hash mode (needs v10+)"
            }
            debugLog.log(
                nodeId = nodeId, nodeName = myDeviceName,
                direction = DebugLogEntry.Direction.EVENT,
                summary = "Discovery: cannot send — $reason",
            )
            return null
        }

        val nowMs = currentTimeMs()
        // Drop discoveries older than 90 s.
        pendingDiscoveries.entries.removeAll { nowMs - it.value.sentAtMs > 90_000L }

        val restoreMode = mode
        // The log below prints floodMode + 1, so mode 2 is reported as "3-byte".
        val floodMode = 2

        // 1. RESET_PATH — clear the route so the ping floods, not reusing the cached route.
        sendControlFrame(framer.buildResetPath(pk), PendingSend.Kind.CONTROL)

        // 2. Clear the stored outbound path of the contact.
        cachedNetworkId?.let { networkId ->
            contactRepository.updateOutboundPath(contactId, networkId, emptyList(), 0)
        }

        // 3. SET_PATH_HASH_MODE — use mode 2 (3-byte hashes) for the discovery flood.
        if (floodMode != mode) {
            sendControlFrame(framer.buildSetPathHashMode(floodMode), PendingSend.Kind.CONTROL)
        }

        // 4. Flood ping.
        val activityId = "meshcore-flood-discovery:$contactId:$nowMs"
        // A repeat discovery for the same contact overwrites the earlier entry, and the earlier
        // activity is never completed here.
        pendingDiscoveries[contactId] = PendingDiscovery(activityId = activityId, sentAtMs = nowMs)
        activityRepository.insert(
            ActivityRecord(
                activityId,
                nodeId,
                null,
                contactId,
                ActivityType.TRACEROUTE,
                nowMs,
                null,
                null,
                pending = true,
            ),
        )
        // Track the ping as a contact message send.
        pendingSends.addLast(PendingSend(partialBody = null, kind = PendingSend.Kind.CONTACT_DM))
        // Milliseconds are truncated to whole seconds, so 12,345,678 ms becomes 12,345.
        val pingTs = (nowMs / 1000L).toInt()
        val ping = framer.buildSendContactTextMessage(
            destPubKeyPrefix = pk,
            text = "ping",
            timestampSeconds = pingTs,
            attempt = 1,
        )
        // This frame goes straight to the framer because its tracking entry was already queued
        // above.
        framer.send(ping)

        // 5. Restore the previous path hash mode.
        if (floodMode != mode) {
            // The radio is switched back only when step 3 changed it, using the mode read at the
            // start under the lock.
            sendControlFrame(framer.buildSetPathHashMode(restoreMode), PendingSend.Kind.CONTROL)
        }

        debugLog.log(
            nodeId = nodeId, nodeName = myDeviceName,
            direction = DebugLogEntry.Direction.OUT,
            summary = "Discovery: flood ping contact=${contact.hexUserId} mode=${floodMode + 1}-byte (restore=$restoreMode)",
        )
        // This value is the result of withLock and therefore of the function.
        activityId
    }

    /**
     * Completes the pending discovery for [contact] with the returned [outboundPath]:
     * stores the path (comma-separated) and the round-trip time on the discovery's activity.
     * Does nothing if no discovery is pending or the path is empty; a discovery older
     * than 90 s is dropped.
     */
    private suspend fun completePendingDiscovery(contact: Contact, outboundPath: List<String>) {
        val pending = pendingDiscoveries[contact.id] ?: return
        val nowMs = currentTimeMs()
        // An expired entry is dropped even when a non-empty path arrives, so a late reply leaves
        // the activity pending.
        if (nowMs - pending.sentAtMs > 90_000L) {
            pendingDiscoveries.remove(contact.id)
            return
        }
        // An empty path leaves the entry in place, so a later non-empty path can still complete it
        // within the window.
        if (outboundPath.isEmpty()) return
        pendingDiscoveries.remove(contact.id)
        // A route of ["a1","b2"] is stored as "a1,b2". With the ping sent at 10,000 ms and the
        // path arriving at 11,500 ms, the round-trip time is 1,500 ms.
        activityRepository.updateTraceData(
            pending.activityId,
            outboundPath.joinToString(","),
            null,
            null,
            null,
            nowMs - pending.sentAtMs,
        )
        debugLog.log(
            nodeId = nodeId, nodeName = myDeviceName,
            direction = DebugLogEntry.Direction.IN,
            summary = "Discovery: PATH returned contact=${contact.hexUserId} route=${outboundPath.joinToString("→")} rtt=${nowMs - pending.sentAtMs}ms",
        )
    }

}
