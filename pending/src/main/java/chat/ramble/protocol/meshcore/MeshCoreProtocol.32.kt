/*
 * Turns MeshCore trace results and route-change notices into stored activity and mesh-graph data.
 * handleTraceData takes the waiting trace out of pendingTraces by its tag, splits the path into an
 * outbound leg, a bridge hop and a return leg, and encodes each leg with encodeTraceLeg. It then
 * records neighbor edges and may confirm the last hop as a neighbor. handlePathUpdated runs only
 * in READY: it notes the contact's hex id with a time in pendingPathUpdates and asks the framer
 * for contacts. When that contact comes back, recordAnnouncedPathUpdate removes the note and
 * writes a TRACEROUTE record.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NeighborEdgeObservation
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.util.currentTimeMs

class MeshCoreProtocol(
    private val nodeId: String,
    private val contactRepository: ContactRepository,
    private val activityRepository: ActivityRepository,
    private val debugLog: DebugLogManager
) {
    /**
     * Scopes edge recording and neighbor confirmation in handleTraceData; while it is null, both
     * steps are skipped.
     */
    @Volatile
    private var cachedNetworkId: String? = null

    private val framer: MeshCoreFramer = MeshCoreFramer(debugLog, nodeId)

    /**
     * Handshake steps in declared order; handlePathUpdated ignores events in any phase except
     * READY.
     */
    private enum class Phase {
        DEVICE_QUERY,
        APP_START,
        SET_TIME,
        LOAD_CONTACTS,
        LOAD_CHANNELS,
        READY
    }

    /** Current handshake/sync phase. */
    private var phase: Phase = Phase.DEVICE_QUERY

    /**
     * Hex id of this node. Used as the own endpoint of the edges observed in traceroute results;
     * empty while unknown.
     */
    private var myHexId: String = ""
    /**
     * Passed with nodeId into every debug log entry.
     */
    private var myDeviceName: String = ""

    // Lowercase hex id of a contact whose path was reported as updated -> time of that report.
    private val pendingPathUpdates: LinkedHashMap<String, Long> = linkedMapOf()

    /**
     * Maps trace tag -> PendingTrace. An entry is consumed when the trace data with the
     * matching tag arrives.
     */
    private val pendingTraces: MutableMap<Int, PendingTrace> = linkedMapOf()

    /**
     * Maps contact.id -> PendingDiscovery.
     */
    private val pendingDiscoveries: MutableMap<String, PendingDiscovery> = linkedMapOf()

    private suspend fun handleTraceData(event: MeshCorePacketParser.Event.TraceData) {
        // Use remove not get: the entry is consumed by its response.
        val pending = pendingTraces.remove(event.tag) ?: run {
            // A tag with no waiting trace is only logged, and nothing is stored.
            debugLog.log(nodeId, myDeviceName, DebugLogEntry.Direction.IN, "Trace: data tag=${event.tag.toString(16)} (no pending match)")
            return
        }
        val snrBlob: String?
        val pathLen = event.pathHashes.size
        // A recorded out-leg length is used only if it is below pathLen; otherwise odd paths split
        // at the middle. With pathLen 5 and no length, outLen is 2: hops 0–1 go out, hop 2 is the
        // bridge and hops 3–4 come back. An even pathLen with no usable length leaves the path
        // unsplit.
        val outLen = pending.outLegLen?.takeIf { it < pathLen }
            ?: run {
                if (pathLen > 0 && pathLen % 2 == 1) {
                // Odd path without a usable out-leg length: the middle hash is taken as the bridge.
                    pathLen / 2
                } else {
                    null
                }
            }
        // Holds the encoded return-leg string, not a length.
        val backLen: String?
        val bridgeSnr: Float?
        if (outLen != null) {
            // Split into two legs at the bridge position.
            // The bridge node appears at index outLen; it gets its own column.
            snrBlob = encodeTraceLeg(
                event.pathHashes.subList(0, outLen),
                event.pathSnrs.subList(0, outLen),
            )
            // Return leg: the hops after the bridge.
            backLen = encodeTraceLeg(
                event.pathHashes.subList(outLen + 1, pathLen),
                event.pathSnrs.subList(outLen + 1, pathLen),
            )
            // getOrNull gives a null bridge SNR when no SNR exists at that index.
            bridgeSnr = event.pathSnrs.getOrNull(outLen)
        } else {
            // Without a bridge the whole path is stored as one leg, and the back and bridge
            // columns stay null.
            snrBlob = encodeTraceLeg(event.pathHashes, event.pathSnrs)
            backLen = null
            bridgeSnr = null
        }
        // The round trip runs from the trace's recorded send time to now.
        activityRepository.updateTraceData(
            activityId = pending.activityId,
            traceSnrBlob = snrBlob,
            backSnrBlob = backLen,
            toUsSnr = event.finalSnr,
            bridgeSnr = bridgeSnr,
            rttMs = currentTimeMs() - pending.sentAtMs,
        )

        // Feed each completed traceroute into the mesh-graph store as observed edges:
        // own node -> first hop, each pair of differing consecutive hops, last hop -> own node.
        // The edges are only recorded when the network id is known.
        val hops = event.pathHashes.map { it.lowercase() }
        // An empty myHexId makes this null, so only the hop-to-hop edges are built.
        val selfHex = myHexId.lowercase().takeIf { it.isNotEmpty() }
        val edges = buildList {
            if (hops.isNotEmpty() && selfHex != null) {
                add(NeighborEdgeObservation(selfHex, hops.first(), event.pathSnrs.firstOrNull()))
            }
            // Equal neighbors are skipped, and each edge takes the SNR at the later hop's index.
            // For hops [a, a, b], the edges are self→a, a→b and b→self.
            for (i in 1 until hops.size) {
                if (hops[i - 1] != hops[i]) add(NeighborEdgeObservation(hops[i - 1], hops[i], event.pathSnrs.getOrNull(i)))
            }
            if (hops.isNotEmpty() && selfHex != null) {
                add(NeighborEdgeObservation(hops.last(), selfHex, event.finalSnr))
            }
        }
        if (edges.isNotEmpty()) {
            cachedNetworkId?.let { contactRepository.recordNeighborEdges(it, edges, currentTimeMs()) }
        }

        // If exactly one MeshCore relay matches the last hop's hex prefix, mark it as a
        // confirmed neighbor.
        val networkId = cachedNetworkId
        // The last hop is treated as the node that delivered the trace back.
        val sourcePrefix = hops.lastOrNull()
        if (networkId != null && sourcePrefix != null) {
            val matches = contactRepository.findMeshCoreRelayIdsByHexPrefix(sourcePrefix)
            // No match or several matches count as ambiguous, and nothing is confirmed.
            if (matches.size == 1) {
                contactRepository.markNeighborConfirmed(matches.single(), networkId)
            }
        }

        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.IN,
            "Trace: data tag=${event.tag.toString(16)} hops=$pathLen finalSnr=${event.finalSnr}",
        )
    }

    /**
     * Encode a list of path hashes and their matching SNR floats as comma-separated
     * "hash:snr" entries (the SNR part only where one exists), or null for an empty leg.
     */
    private fun encodeTraceLeg(hashes: List<String>, snrs: List<Float>): String? {
        // An empty leg yields null, which lets callers store no blob.
        if (hashes.isEmpty()) return null
        return buildString {
            hashes.forEachIndexed { i, hash ->
                if (i > 0) append(",")
                append(hash)
                snrs.getOrNull(i)?.let { snr ->
                    append(":")
                    // toInt truncates toward zero, so -10.9 dB gives -43.6, which becomes -43.
                    append((snr * 4).toInt())  // quarter-dB units: -10.8 dB → -43
                }
            }
        }
    }

    /**
     * MeshCore reported that the route to [event.hexId] changed.
     * Remember the update and re-fetch the contacts so we pick up the new path.
     */
    private suspend fun handlePathUpdated(event: MeshCorePacketParser.Event.PathUpdated) {
        if (phase != Phase.READY) return
        val now = currentTimeMs()
        // Prune stale entries from prior cycles, then record this one.
        pendingPathUpdates.entries.removeAll { now - it.value > 120_000L }
        pendingPathUpdates[event.hexId.lowercase()] = now
        // evictIfNeeded is called with a limit of 32 on the map.
        evictIfNeeded(pendingPathUpdates, 32)
        // Example: now = 1,000,000 ms gives 1000 − 300 = 700 seconds.
        val sinceEpoch = (now / 1000 - 300).toInt()  // 5-min overlap to avoid missing contacts
        framer.send(framer.buildGetContacts(sinceEpoch))
        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.IN,
            "Path: updated contact=${event.hexId} \u2192 re-fetching contacts",
        )
    }

    /**
     * Check whether a PATH_UPDATED preceded this contact and, if so, record its outbound
     * route as a TRACEROUTE activity record.
     */
    private suspend fun recordAnnouncedPathUpdate(contact: Contact, outboundPath: List<String>) {
        val hexId = contact.hexUserId.lowercase()
        // remove consumes the note, so only the first contact fetch after an update can record it.
        // A contact with no note returns here.
        val updatedAt = pendingPathUpdates.remove(hexId) ?: return

        // The note is already consumed, so an empty path drops this update for good.
        if (outboundPath.isEmpty()) return

        // A contact with a discovery pending for at most 90 s is treated as a new discovery,
        // not as a path update.
        val now = currentTimeMs()
        val pendingDiscovery = pendingDiscoveries[contact.id]
        // A discovery sent 60 s ago suppresses the record; one sent 100 s ago does not.
        val isPendingNewDiscovery = pendingDiscovery != null &&
            (now - pendingDiscovery.sentAtMs) <= 90_000L
        if (isPendingNewDiscovery) return

        // The id includes updatedAt, so separate updates for one contact give distinct records.
        val traceId = "meshcore-path-update:$nodeId:${contact.id}:$updatedAt"
        val record = ActivityRecord(
            id = traceId,
            protocolId = nodeId,
            contactId = contact.id,
            type = ActivityType.TRACEROUTE,
            timestamp = updatedAt,
            routeHex = outboundPath.joinToString(","),
            isOutgoing = true,
        )

        activityRepository.insert(record)
        debugLog.log(
            nodeId,
            myDeviceName,
            DebugLogEntry.Direction.IN,
            "Path: discovered contact=${contact.hexUserId} route=${outboundPath.joinToString("→")}",
        )
    }

}
