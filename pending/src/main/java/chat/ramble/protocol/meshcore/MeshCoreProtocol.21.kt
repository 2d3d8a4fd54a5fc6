/*
 * Tracks which MeshCore network this node is on and records contact presence against it, holding
 * presence in memory until a network is known. Radio paths heard for incoming packets are indexed
 * by payload type and a discriminator, so a later direct or channel message can claim its path,
 * signal and scope once within 30 seconds. onNetworkAssociated changes the network id and drains
 * pending presence under stateMutex, then writes to the repository after releasing it.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MeshCoreProtocol(
    private val nodeId: String,
    private val contactRepository: ContactRepository
) {

    /**
     * Volatile because presenceForContact reads it outside the lock, during flushBackfill.
     */
    @Volatile
    private var cachedNetworkId: String? = null

    /**
     * The third argument makes this an access-ordered map, so iteration runs from least to most
     * recently accessed entry.
     */
    private val incomingHeardPathIndex = LinkedHashMap<IncomingPathKey, IncomingPathEntry>(64, 0.75f, true)
    /**
     * Keyed by contactId; stashPending keeps one merged entry per contact.
     */
    private val pendingPresenceBackfill = mutableMapOf<String, PendingPresence>()
    private val hexToContactId = mutableMapOf<String, String>()
    private val channelSecretsByIndex = mutableMapOf<Int, ByteArray>()

    private val stateMutex = Mutex()

    private class IncomingPathKey(
        val payloadType: Int,
        val discriminator: ByteArray
    ) {
        // ByteArray equality is by reference, so equals and hashCode compare discriminator
        // content; without this a freshly built key would never find a stored entry.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IncomingPathKey) return false
            return payloadType == other.payloadType && discriminator.contentEquals(other.discriminator)
        }
        override fun hashCode(): Int = 31 * payloadType + discriminator.contentHashCode()
    }

    suspend fun onNetworkAssociated(networkId: String?) {
        // Pending presence is taken under the lock but written to the repository outside it.
        val toFlush = stateMutex.withLock {
            // Same id, including null to null, returns from the whole function with nothing
            // flushed.
            if (cachedNetworkId == networkId) return
            val wasUnassociated = cachedNetworkId == null
            cachedNetworkId = networkId
            // Only a change from no network to a network drains the backlog; switching between two
            // networks leaves pending entries in place.
            if (wasUnassociated && networkId != null) {
                pendingPresenceBackfill.values.toList().also { pendingPresenceBackfill.clear() }
            } else {
                emptyList()
            }
        }
        if (networkId == null || toFlush.isEmpty()) return
        flushBackfill(networkId, toFlush)
    }

    private suspend fun flushBackfill(networkId: String, entries: List<PendingPresence>) {
        // Entries that carry a full contact are upserted together with a presence built from their
        // stored outbound path; the rest only update last-seen below.
        val full = entries.mapNotNull { p -> p.contact?.let { c -> c to presenceForContact(c, p.outboundPath, p.outboundPathHashMode) } }
        if (full.isNotEmpty()) contactRepository.upsertAll(full)
        entries.filter { it.contact == null }.forEach { p ->
            contactRepository.updateLastSeen(p.contactId, networkId, nodeId, p.lastSeenMs, p.hops, p.snr)
        }
    }

    private fun stashPending(entry: PendingPresence) {
        val existing = pendingPresenceBackfill[entry.contactId]
        // A bare sighting arriving after a full entry keeps that contact and path, taking new hops
        // and snr only when present: existing hops 2 with new hops null stays 2. The timestamp
        // always takes the newer value.
        val merged = if (entry.contact == null && existing?.contact != null) {
            existing.copy(hops = entry.hops ?: existing.hops, snr = entry.snr ?: existing.snr, lastSeenMs = entry.lastSeenMs)
        } else {
            entry
        }
        pendingPresenceBackfill[entry.contactId] = merged
    }

    /**
     * Look up a contact id by sender hex ID, ignoring case.
     */
    private fun resolveSenderId(hex: String): String? {
        // Only matches if the map keys were stored lowercase.
        return hexToContactId[hex.lowercase()]
    }

    private fun presenceForContact(
        contact: Contact,
        outboundPath: List<String> = emptyList(),
        outboundPathHashMode: Int = 0
    ): ContactNetworkPresence? {
        // Returns null while no network is associated.
        val networkId = cachedNetworkId ?: return null
        return ContactNetworkPresence(
            contactId = contact.id,
            networkId = networkId,
            nodeId = nodeId,
            lastSeenMs = contact.lastSeenMs,
            outboundPath = outboundPath,
            outboundPathHashMode = outboundPathHashMode
        )
    }

    private fun consumeIncomingPathForDm(fromHexId: String): ConsumedIncomingPath? {
        // Direct messages are indexed by the first byte of the sender's hex ID.
        if (fromHexId.length < 2) return null
        // The first two hex digits become one signed byte, e.g. "a3…" gives 0xA3, stored as -93.
        val fb = fromHexId.substring(0, 2).toIntOrNull(16)?.toByte() ?: return null
        val key = IncomingPathKey(payloadType = 0x02, discriminator = byteArrayOf(fb))
        // Removal means each heard path is claimed at most once; a stale entry is still removed
        // even though it is then rejected.
        val entry = incomingHeardPathIndex.remove(key) ?: return null
        if (currentTimeMs() - entry.receivedAtMs > 30_000L) return null
        return ConsumedIncomingPath(
            pathHops = entry.pathBytes.toPathHopHexes(entry.hashSize),
            rssi = entry.rssi,
            snr = entry.snr,
            scope = entry.scope,
            receptionKey = entry.receptionKey
        )
    }

    private fun consumeIncomingPathForChannel(
        channelIndex: Int,
        rawText: String,
        timestampSeconds: Int
    ): ConsumedIncomingPath? {
        if (rawText.isEmpty()) return null
        val secret = channelSecretsByIndex[channelIndex] ?: return null
        // The discriminator is recomputed by rebuilding the group-text payload from the channel
        // secret, text and timestamp; any failure yields null.
        val disc = runCatching {
            MeshCoreGroupCipher.payloadKey(
                MeshCoreGroupCipher.buildGroupTextPayloadFromText(secret, rawText, timestampSeconds)
            )
        }.getOrNull() ?: return null

        val key = IncomingPathKey(payloadType = 0x05, discriminator = disc)
        val entry = incomingHeardPathIndex.remove(key) ?: return null
        if (currentTimeMs() - entry.receivedAtMs > 30_000L) return null
        return ConsumedIncomingPath(
            pathHops = entry.pathBytes.toPathHopHexes(entry.hashSize),
            rssi = entry.rssi,
            snr = entry.snr,
            scope = entry.scope,
            receptionKey = entry.receptionKey
        )
    }

    /**
     * Masking to 0..255 keeps negative bytes as two digits, e.g. -1 gives "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
}
