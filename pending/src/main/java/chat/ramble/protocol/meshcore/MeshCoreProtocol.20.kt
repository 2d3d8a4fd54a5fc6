/*
 * Records what the local node learns from received MeshCore packets: per-contact presence and
 * counters, relay signal readings, signal and hop samples, and neighbor edges taken from relay
 * paths. It also keeps a short-lived index of paths from heard packets, keyed by payload type plus
 * a discriminator from the payload. Two pieces of mutable state are shared across calls:
 * `cachedNetworkId` and `incomingHeardPathIndex`. Every per-network write depends on
 * `cachedNetworkId`. While it is null, receptions are only stashed as pending presence and given
 * last-seen updates.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.HopSample
import chat.ramble.domain.model.NeighborEdgeObservation
import chat.ramble.domain.model.SignalSample
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.HopSampleRepository
import chat.ramble.domain.repository.RelaySignalRepository
import chat.ramble.domain.repository.SignalSampleRepository
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid

class MeshCoreProtocol(
    private val nodeId: String,
    private val contactRepository: ContactRepository,
    private val signalSampleRepository: SignalSampleRepository,
    private val relaySignalRepository: RelaySignalRepository,
    private val hopSampleRepository: HopSampleRepository,
) {
    companion object {
        /** Incoming heard paths past this age are dropped before matching. */
        private const val INCOMING_PATH_MAX_AGE_MS = 30_000L

        /** Hard bound on the incoming-path index even if expiry were ever skipped. */
        private const val INCOMING_PATH_INDEX_MAX = 200
    }

    /**
     * Marked volatile so readers on other threads see the latest value. While null,
     * `recordReception` skips direct/indirect counters and relay signals and writes samples with a
     * null network id.
     */
    @Volatile
    private var cachedNetworkId: String? = null

    // Incoming-path hint index (Heard event), insertion-ordered so the oldest entries come first.
    private val incomingHeardPathIndex = LinkedHashMap<IncomingPathKey, IncomingPathEntry>()

    /**
     * The discriminator bytes are compared by content, because `ByteArray.equals` is identity.
     * Without this, a lookup built from a fresh array would never match a stored key.
     */
    private class IncomingPathKey(val payloadType: Int, val discriminator: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IncomingPathKey) return false
            return payloadType == other.payloadType && discriminator.contentEquals(other.discriminator)
        }

        // Uses `contentHashCode` so that keys that are equal by content land in the same bucket,
        // consistent with `equals`.
        override fun hashCode(): Int = payloadType * 31 + discriminator.contentHashCode()
    }

    private fun indexIncomingHeardPath(event: MeshCorePacketParser.Event.HeardPacket) {
        // Payload type 2 is keyed by its second payload byte, type 5 by the group payload key.
        val key = when (event.payloadType) {
            2 -> {
                // A type 2 payload shorter than two bytes has no discriminator byte, so the packet
                // is not indexed.
                if (event.payload.size < 2) return
                IncomingPathKey(event.payloadType, byteArrayOf(event.payload[1]))
            }
            5 -> {
                val groupKey = MeshCoreGroupCipher.payloadKey(event.payload) ?: return
                IncomingPathKey(event.payloadType, groupKey)
            }
            else -> return
        }
        val now = currentTimeMs()
        // Expiry runs before the insert, so stale entries do not count toward the size bound
        // below.
        expireIncomingHeardPaths(now)
        // Removing the key and then putting it back moves it to the tail. A plain put on an
        // existing key would keep its old position in the `LinkedHashMap`, which would break the
        // age ordering that expiry relies on.
        incomingHeardPathIndex.remove(key)
        incomingHeardPathIndex[key] = IncomingPathEntry(
            event.path,
            event.hashSize,
            now,
            event.rssi,
            event.snr,
            resolveHeardScope(event),
            receptionKey(event),
        )
        // Evicts from the head (oldest) until the size is back at the bound. For example, 201
        // entries lose exactly one.
        while (incomingHeardPathIndex.size > INCOMING_PATH_INDEX_MAX) {
            val iterator = incomingHeardPathIndex.entries.iterator()
            if (!iterator.hasNext()) break
            iterator.next()
            iterator.remove()
        }
    }

    private fun expireIncomingHeardPaths(nowMs: Long) {
        val cutoff = nowMs - INCOMING_PATH_MAX_AGE_MS
        val iterator = incomingHeardPathIndex.entries.iterator()
        // Stops at the first entry that is not stale, which is correct only because entries are
        // kept in `receivedAtMs` order. With now = 100000 the cutoff is 70000: an entry at 65000
        // is removed, and one at 80000 ends the loop.
        while (iterator.hasNext() && iterator.next().value.receivedAtMs < cutoff) {
            iterator.remove()
        }
    }

    /**
     * When a consumed path exists, the reception is direct only if that path lists no relay nodes.
     * Otherwise the hop count decoded from the raw path length byte must be zero.
     */
    private fun isDirectFromConsumed(consumed: ConsumedIncomingPath?, pathLenByte: Int): Boolean =
        if (consumed != null) {
            consumed.pathNodeIds.isEmpty()
        } else {
            meshCorePathHopCount(pathLenByte) == 0
        }

    private suspend fun recordReception(
        senderContactId: String,
        hops: Int?,
        rxSnr: Float?,
        rxRssi: Int?,
        isDirect: Boolean,
        timestampMs: Long = currentTimeMs(),
        lastHopHex: String? = null,
    ) {
        val now = currentTimeMs()
        // Timestamps more than five minutes ahead of the local clock are clamped to it.
        val observedAt = if (timestampMs > now + 300_000L) now else timestampMs
        val networkId = cachedNetworkId
        // SNR is attributed to the contact only on direct receptions. On relayed ones it is
        // recorded against the last relay below.
        val contactSnr = if (isDirect) rxSnr else null
        if (networkId == null) {
            // No network id yet: keep the presence so it can be applied later.
            stashPending(PendingPresence(senderContactId, null, hops, contactSnr, observedAt))
        }
        // Runs even when the network id is null, using the clamped time and the direct-only SNR.
        contactRepository.updateLastSeen(senderContactId, networkId, nodeId, observedAt, hops, contactSnr)
        if (networkId != null) {
            if (isDirect) {
                contactRepository.incrementDirectCount(senderContactId, networkId)
                if (rxRssi != null) {
                    contactRepository.updateDirectRssi(senderContactId, networkId, rxRssi)
                }
            } else {
                contactRepository.incrementIndirectCount(senderContactId, networkId)
                // A blank or missing last-hop hex skips the relay signal record. Hex is lowercased
                // so that the same relay is stored under one key.
                val relayHex = lastHopHex?.lowercase()?.takeIf { it.isNotEmpty() }
                if (relayHex != null) {
                    relaySignalRepository.record(networkId, nodeId, relayHex, observedAt, rxRssi, rxSnr)
                }
            }
        }
        if (isDirect) {
            // The sample is stamped with the local receive time rather than `observedAt`. The
            // appended UUID keeps ids distinct for samples from the same sender in the same
            // millisecond.
            signalSampleRepository.insert(
                SignalSample(
                    "$senderContactId:$now:${generateUuid()}",
                    senderContactId,
                    now,
                    rxRssi,
                    rxSnr,
                    networkId,
                    nodeId,
                ),
            )
        }
        // Hop samples are written only when a hop count is known, stamped with the clamped
        // `observedAt`.
        if (hops != null) {
            hopSampleRepository.insert(
                HopSample(
                    "$senderContactId:$observedAt:${generateUuid()}",
                    senderContactId,
                    observedAt,
                    hops,
                    networkId,
                    nodeId,
                ),
            )
        }
    }

    private suspend fun recordMeshCorePathAdjacency(
        networkId: String?,
        pathNodeIds: List<String>,
        timestampMs: Long,
    ) {
        if (networkId == null) return
        // Ids are lowercased and blanks dropped, so hex prefixes that differ only in case compare
        // equal. For example, `[a1, A1, b2]` becomes `[a1, a1, b2]`.
        val hops = pathNodeIds.map { it.lowercase() }.filter { it.isNotEmpty() }
        if (hops.isEmpty()) return
        val edges = mutableListOf<NeighborEdgeObservation>()
        // Adjacent pairs become edges, and repeats are skipped. In the example above only
        // `a1`→`b2` is recorded.
        for (i in 0 until hops.size - 1) {
            if (hops[i] != hops[i + 1]) {
                edges.add(NeighborEdgeObservation(hops[i], hops[i + 1]))
            }
        }
        if (edges.isNotEmpty()) {
            contactRepository.recordNeighborEdges(networkId, edges, timestampMs)
        }
        // The last hop is confirmed as a neighbor only when its prefix resolves to a single relay.
        val relayIds = contactRepository.findMeshCoreRelayIdsByHexPrefix(hops.last())
        // Zero or several relays matching the prefix are treated as ambiguous, and no neighbor is
        // confirmed.
        if (relayIds.size != 1) return
        contactRepository.markNeighborConfirmed(relayIds[0], networkId)
    }
}
