/*
 * Defines storage for contacts and the per-network presence rows attached to them. Contact-level
 * state such as position, mute, block, favorite, signing and status lives once per contact, while
 * last-seen time, hops, SNR, paths, direct and indirect counts and DM routes are written per
 * contact and network. Writes go through upsert or the narrow update, increment and mark methods;
 * reads are Flows or suspend lookups, several returning maps keyed by contact id for joining with
 * other lists. Neighbor edges are recorded per network, and relay-byte fingerprints per network
 * and node.
 */
package chat.ramble.domain.repository

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ContactWithPresence
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.NeighborEdge
import chat.ramble.domain.model.NeighborEdgeObservation
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.RelayByteFingerprint
import kotlinx.coroutines.flow.Flow

/**
 * Every method is keyed by contact id; presence methods add a networkId, and node-scoped ones a
 * nodeId.
 */
interface ContactRepository {
    fun observeAll(): Flow<List<Contact>>
    /**
     * Pairs each contact with its presence on networkId, unlike observeAll, which carries no
     * presence.
     */
    fun observeForNetwork(networkId: String): Flow<List<ContactWithPresence>>
    /**
     * All presence rows of one contact; getPresence fetches the single row for one contact and
     * network pair.
     */
    fun observePresences(contactId: String): Flow<List<ContactNetworkPresence>>
    /** Presence rows across every network, reduced to one freshest row per contact. */
    fun observeFreshestPresenceByContactId(): Flow<Map<String, ContactNetworkPresence>>

    /** Presence rows on [networkId], keyed by contact ID. */
    fun observePresenceByContactIdForNetwork(networkId: String): Flow<Map<String, ContactNetworkPresence>>

    /** IDs of the networks each contact has presence on, keyed by contact ID. */
    fun observeNetworkIdsByContactId(): Flow<Map<String, Set<String>>>
    fun observeById(contactId: String): Flow<Contact?>
    suspend fun getAll(): List<Contact>
    suspend fun countForNetwork(networkId: String): Long
    /**
     * Takes the same raw epoch-ms cutoff as deleteStaleContacts; to target contacts unheard for 7
     * days at nowMs, pass nowMs − 604,800,000.
     */
    suspend fun countStaleContacts(cutoffMs: Long): Int

    /**
     * [cutoffMs] is a raw epoch-ms cutoff on the contacts' last-heard time.
     */
    suspend fun deleteStaleContacts(cutoffMs: Long)
    suspend fun deleteById(contactId: String)
    /**
     * Returns a list, so more than one contact can share a hex user id; findIdByHex narrows the
     * match by protocol to one id or null.
     */
    suspend fun getByHex(hexUserId: String): List<Contact>
    /**
     * Null when no contact has that id; getPresence likewise returns null for a contact with no
     * row on that network.
     */
    suspend fun getById(contactId: String): Contact?
    suspend fun getPresence(contactId: String, networkId: String): ContactNetworkPresence?
    suspend fun getPresences(contactId: String): List<ContactNetworkPresence>
    /**
     * Returns null when no placeholder has that long name.
     */
    suspend fun findMeshCorePlaceholderIdByName(longName: String): String?
    suspend fun findIdByHex(hexUserId: String, protocol: NodeProtocol): String?
    suspend fun findMeshCoreIdByName(longName: String): String?
    /**
     * MeshCore relay contacts whose id starts with [prefix].
     */
    suspend fun findMeshCoreRelayIdsByHexPrefix(prefix: String): List<String>

    /**
     * Upsert a contact and its optional per-network presence row.
     *
     * Passing [presence]=null persists only contact-level fields.
     */
    suspend fun upsert(contact: Contact, presence: ContactNetworkPresence? = null)

    /**
     * Persists the contact-level and presence-level writes for every
     * (contact, presence) pair in [items].
     */
    suspend fun upsertAll(items: List<Pair<Contact, ContactNetworkPresence?>>)

    /**
     * Removes the contacts of [networkId], keeping favorites when
     * [preserveFavorites] is set, and returns the removed contacts.
     */
    suspend fun removeContactsForNetwork(networkId: String, preserveFavorites: Boolean): List<Contact>

    /** Removes the presence of [contactId] on [networkId]; returns whether one was removed. */
    suspend fun removePresence(contactId: String, networkId: String): Boolean
    /**
     * Node-scoped removal of presence rows, leaving the contact rows themselves in place.
     */
    suspend fun deletePresenceForNode(nodeId: String)

    /**
     * Remember [nodeId] as the DM route for [contactId] on [networkId].
     */
    suspend fun rememberDmRoute(
        contactId: String,
        networkId: String,
        nodeId: String,
    )
    /**
     * Node-keyed counterpart to rememberDmRoute, which stores a route per contact and network.
     */
    suspend fun clearDmRouteForNode(nodeId: String)

    /**
     * Rewrite references to contact [oldId] so they point at [newId].
     */
    suspend fun renameContactReferences(oldId: String, newId: String)


    /**
     * Store a short name hint for [contactId] / [hexUserId], seen at [seenAtMs].
     */
    suspend fun setShortNameHint(contactId: String, hexUserId: String, hint: String, seenAtMs: Long)

    /**
     * Observe the set of contact IDs that have a DM message history.
     */
    fun observeDirectContactIds(): Flow<Set<String>>

    /**
     * Observe the set of contact IDs that are muted.
     */
    fun observeMutedIds(): Flow<Set<String>>

    /**
     * Toggle the muted flag for [contactId].
     */
    suspend fun setMuted(contactId: String, muted: Boolean)

    /**
     * Map of contact ID to the node ID its traffic was last observed via.
     */
    fun observeViaNodeByContactId(): Flow<Map<String, String>>

    /** Neighbor edges recorded on [networkId]. */
    fun observeNeighborEdges(networkId: String): Flow<List<NeighborEdge>>

    /** Records the observed neighbor [edges] on [networkId] at [timestampMs]. */
    suspend fun recordNeighborEdges(networkId: String, edges: List<NeighborEdgeObservation>, timestampMs: Long)

    /** Relay-byte fingerprints seen by [nodeId] on [networkId], keyed by relay byte. */
    fun observeRelayByteFingerprints(networkId: String, nodeId: String): Flow<Map<String, RelayByteFingerprint>>

    /** Records a received sample for [relayByte] with its optional signal readings. */
    suspend fun recordRelayByteSample(networkId: String, nodeId: String, relayByte: String, rssi: Int?, snr: Float?)

    /**
     * Clear the stored position for [contactId].
     */
    suspend fun clearPosition(contactId: String)

    /** Update a contact's hardware position (coords + timestamp). */
    suspend fun updatePosition(contactId: String, position: GeoPosition, timestampMs: Long)

    /**
     * Update last-seen data for a contact on a network. Does NOT touch contact
     * hardware position (use [updatePosition] for that).
     */
    suspend fun updateLastSeen(
        contactId: String,
        networkId: String,
        nodeId: String,
        lastSeenMs: Long,
        hops: Int?,
        snr: Float? = null,
    )

    /**
     * Update the inbound path of [contactId] on [networkId].
     */
    suspend fun updateInboundPath(contactId: String, networkId: String, path: List<String>, updatedMs: Long)
    /**
     * Takes hashMode in place of the timestamp that updateInboundPath receives; path is a list of
     * strings in the caller's order.
     */
    suspend fun updateOutboundPath(contactId: String, networkId: String, path: List<String>, hashMode: Int)

    /**
     * Store the latest RSSI reading on a *direct* packet from the contact.
     */
    suspend fun updateDirectRssi(contactId: String, networkId: String, rssi: Int)

    /**
     * Bump directPathCount without changing RSSI.
     */
    suspend fun incrementDirectCount(contactId: String, networkId: String)

    /** Increment the indirect path count for a contact on a network. */
    suspend fun incrementIndirectCount(contactId: String, networkId: String)

    /** Appends a channel-utilization reading for [contactId] on [networkId]. */
    suspend fun appendChannelUtilization(contactId: String, networkId: String, value: Float)

    /**
     * Mark [contactId] as a confirmed neighbor on [networkId].
     */
    suspend fun markNeighborConfirmed(contactId: String, networkId: String)

    /**
     * Mark that [contactId] signs its packets.
     */
    suspend fun markSignsPackets(contactId: String)

    /**
     * Set or clear the blocked flag for [contactId].
     */
    suspend fun setBlocked(contactId: String, blocked: Boolean)

    /**
     * Update the status message of [contactId], changed at [updatedMs].
     */
    suspend fun updateStatusMessage(
        contactId: String,
        status: String,
        updatedMs: Long,
    )
    /**
     * The favorite flag decides which contacts removeContactsForNetwork keeps when
     * preserveFavorites is true.
     */
    suspend fun setFavorite(contactId: String, favorite: Boolean)
}
