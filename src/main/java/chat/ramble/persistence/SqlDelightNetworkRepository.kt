/*
 * Persists Network records in the SQLDelight RambleDatabase and implements NetworkRepository on
 * top of the generated networkQueries and networkChannelQueries. Reads turn each row into a
 * Network with toNetworkOrNull and drop any row that returns null. Merges move nodes, presence
 * rows, channels and channel keys from a source network to a target, through either
 * transferReferences or mergeDuplicateNetworks, and both use carryConversations for the channel
 * part. Deleting a network, directly or while folding duplicates, is followed by
 * OrphanSweeper.sweepNetworkAndNodeOrphans on the same database.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NetworkRadioParams
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.NetworkRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import chat.ramble.db.NetworkEntity
import chat.ramble.db.NetworkQueries

class SqlDelightNetworkRepository(private val db: RambleDatabase) : NetworkRepository {

    /**
     * Re-runs selectAll on every change notification from the query and maps the rows on
     * Dispatchers.Default. Unlike observeForProtocol, it emits even when the mapped list is
     * unchanged.
     */
    override fun observeAll(): Flow<List<Network>> =
        db.networkQueries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.mapNotNull { it.toNetworkOrNull() } }

    /**
     * The protocol is matched by its enum name. distinctUntilChanged compares each mapped list
     * with the previous one using equals, so a table change that leaves this protocol's networks
     * equal emits nothing new.
     */
    override fun observeForProtocol(protocol: NodeProtocol): Flow<List<Network>> =
        db.networkQueries.selectByProtocol(protocol.name)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.mapNotNull { it.toNetworkOrNull() } }
            .distinctUntilChanged()

    override suspend fun getAll(): List<Network> =
        db.networkQueries.selectAll().executeAsList().mapNotNull { it.toNetworkOrNull() }

    /**
     * executeAsOneOrNull yields null when there is no row, and a row that toNetworkOrNull rejects
     * also comes back as null.
     */
    override suspend fun getById(id: String): Network? =
        db.networkQueries.selectById(id).executeAsOneOrNull()?.toNetworkOrNull()

    override suspend fun upsert(network: Network) {
        db.networkQueries.upsertNetwork(network)
    }

    override suspend fun delete(id: String) {
        // The delete and the orphan sweep run in one transaction, so an exception in the sweep
        // rolls back the delete too.
        db.transaction {
            db.networkQueries.delete(id)
            OrphanSweeper.sweepNetworkAndNodeOrphans(db)
        }
    }

    /**
     * Filtering happens in memory over every network of the protocol. The first network in query
     * order whose params match wins, or null is returned if none do.
     */
    override suspend fun findMatching(protocol: NodeProtocol, params: NetworkRadioParams): Network? {
        val candidates = db.networkQueries.selectByProtocol(protocol.name)
            .executeAsList()
            .mapNotNull { it.toNetworkOrNull() }
        return candidates.firstOrNull { it.params.matches(params) }
    }

    override suspend fun findAllMatching(protocol: NodeProtocol, params: NetworkRadioParams): List<Network> {
        val candidates = db.networkQueries.selectByProtocol(protocol.name)
            .executeAsList()
            .mapNotNull { it.toNetworkOrNull() }
        return candidates.filter { it.params.matches(params) }
    }

    override suspend fun setKeepSeparate(networkId: String, keepSeparate: Boolean) {
        // Stored as an integer flag: true becomes 1L and false becomes 0L.
        db.networkQueries.setKeepSeparate(if (keepSeparate) 1L else 0L, networkId)
    }

    override suspend fun setPublicChannel(
        networkId: String,
        publicChannelName: String,
        publicChannelPsk: ByteArray?,
        publicChannelSlotIndex: Int,
    ) {
        db.networkQueries.setPublicChannel(publicChannelName, publicChannelPsk, publicChannelSlotIndex.toLong(), networkId)
    }

    override suspend fun setPublicChannelSlotIndex(networkId: String, publicChannelSlotIndex: Int) {
        db.networkQueries.setPublicChannelSlotIndex(publicChannelSlotIndex.toLong(), networkId)
    }

    override suspend fun setResolvedFrequency(networkId: String, frequencyHz: Long) {
        db.networkQueries.setResolvedFrequency(frequencyHz, networkId)
    }

    override suspend fun transferReferences(fromId: String, toId: String) {
        // In these generated queries, newNetworkId is the new value and oldNetworkId is the one
        // being matched, so nodes on fromId move to toId.
        db.networkQueries.reassignNodeNetwork(newNetworkId = toId, oldNetworkId = fromId)

        // Drop presence rows that would collide with the target's, then reassign the rest.
        db.networkQueries.deletePresenceConflictingWithReassignment(oldNetworkId = fromId, newNetworkId = toId)
        // The conflict delete above takes the old id first, and it must run before this
        // reassignment.
        db.networkQueries.reassignPresenceNetwork(newNetworkId = toId, oldNetworkId = fromId)

        carryConversations(fromId = fromId, toId = toId)
    }

    // Moves a network's channels and channel keys from `fromId` to `toId`.
    private fun carryConversations(fromId: String, toId: String) {
        // Copying into the target comes first, then foldForMerge reconciles the source's channels
        // against the target, and only then are the source's channels deleted. Deleting first
        // would leave nothing to copy.
        db.networkChannelQueries.copyForMerge(newNetworkId = toId, oldNetworkId = fromId)
        db.networkChannelQueries.foldForMerge(oldNetworkId = fromId, newNetworkId = toId)
        db.networkChannelQueries.deleteByNetwork(networkId = fromId)

        // Message, activity and environment channel keys are rewritten from fromId to toId after
        // the channels themselves have moved.
        db.networkQueries.reassignMessageChannelKeys(newNetworkId = toId, oldNetworkId = fromId)
        db.networkQueries.reassignActivityChannelKeys(newNetworkId = toId, oldNetworkId = fromId)
        db.networkQueries.reassignEnvironmentChannelKeys(newNetworkId = toId, oldNetworkId = fromId)
    }

    /**
     * Each group from selectDuplicateGroups is re-read by its exact protocol, bandwidth, spread
     * factor and frequency, and only groups still holding two or more convertible rows are merged.
     * Example: rows A, B and C, with canonical A. B has a blank community, so it is folded into A
     * and deleted. C names a different community than A, so it is flagged keepSeparate and kept,
     * leaving A and C.
     */
    override suspend fun mergeDuplicateNetworks(pickCanonical: (List<Network>) -> Network) {
        db.networkQueries.selectDuplicateGroups().executeAsList().forEach { grp ->
            val rows = db.networkQueries
                .selectByExactTuple(grp.protocol, grp.bandwidth, grp.spreadFactor, grp.frequency)
                .executeAsList().mapNotNull { it.toNetworkOrNull() }
            if (rows.size > 1) {
                // pickCanonical comes from the caller. The other rows are found by comparing ids
                // with its result, so a network outside the list would leave every row to be
                // folded.
                val canonical = pickCanonical(rows)
                rows.filter { it.id != canonical.id }.forEach { row ->
                    // Rows naming another community are kept separate; the rest fold
                    // into the canonical and are deleted.
                    if (!isOtherCommunity(row, canonical)) {
                        db.networkQueries.reassignNodeNetwork(newNetworkId = canonical.id, oldNetworkId = row.id)
                        db.networkQueries.deletePresenceConflictingWithReassignment(oldNetworkId = row.id, newNetworkId = canonical.id)
                        db.networkQueries.reassignPresenceNetwork(newNetworkId = canonical.id, oldNetworkId = row.id)
                        carryConversations(fromId = row.id, toId = canonical.id)
                        db.networkQueries.delete(row.id)
                    }
                }
                // Sweep orphans left by this group's deletions.
                OrphanSweeper.sweepNetworkAndNodeOrphans(db)
            }
        }

        // APRS duplicates are grouped by frequency and baud.
        db.networkQueries.selectAprsDuplicateGroups().executeAsList().forEach { grp ->
            val rows = db.networkQueries
                .selectAprsByExactTuple(grp.frequency, grp.baud)
                .executeAsList().mapNotNull { it.toNetworkOrNull() }
            // Runs the same fold as above, once per APRS group, after the groups of the other
            // protocols are done.
            if (rows.size > 1) {
                val canonical = pickCanonical(rows)
                rows.filter { it.id != canonical.id }.forEach { row ->
                    if (!isOtherCommunity(row, canonical)) {
                        db.networkQueries.reassignNodeNetwork(newNetworkId = canonical.id, oldNetworkId = row.id)
                        db.networkQueries.deletePresenceConflictingWithReassignment(oldNetworkId = row.id, newNetworkId = canonical.id)
                        db.networkQueries.reassignPresenceNetwork(newNetworkId = canonical.id, oldNetworkId = row.id)
                        carryConversations(fromId = row.id, toId = canonical.id)
                        db.networkQueries.delete(row.id)
                    }
                }
                OrphanSweeper.sweepNetworkAndNodeOrphans(db)
            }
        }
    }

    // True when `row` names a different community than `canonical`. Marks the row
    // keepSeparate and tells the caller to skip the fold/delete; if either community
    // is blank or the names match, returns false.
    private fun isOtherCommunity(row: Network, canonical: Network): Boolean {
        // Example: " North " and "north" compare equal after trimming and ignoring case, so this
        // returns false and the row is folded. "North" against "South" flags the row and returns
        // true.
        if (row.community.isBlank() || canonical.community.isBlank()) return false
        if (row.community.trim().equals(canonical.community.trim(), ignoreCase = true)) return false
        // The flag is written here, before the caller skips the row, even though the function
        // reads like a plain test.
        db.networkQueries.setKeepSeparate(keepSeparate = 1, id = row.id)
        return true
    }

    /**
     * Builds each Network directly from the columns instead of through toNetworkOrNull. The Long
     * columns are narrowed with toInt, nullable ones stay null, and any nonzero keepSeparate reads
     * as true.
     */
    override suspend fun selectNeedingFrequencyResolution(): List<Network> =
        db.networkQueries.selectNeedingFrequencyResolution { id, protocol, name, color, bandwidth, spreadFactor, frequency, frequencySlot, region, publicChannelName, publicChannelPsk, publicChannelSlotIndex, createdAtMs, community, keepSeparate, baud ->
            Network(
                id, NodeProtocol.valueOf(protocol), name,
                color?.toInt(), bandwidth.toInt(), spreadFactor?.toInt(), frequency, frequencySlot.toInt(), region.toInt(),
                publicChannelName, publicChannelPsk, publicChannelSlotIndex.toInt(),
                createdAtMs,
                community, keepSeparate != 0L, baud?.toInt(),
            )
        }.executeAsList()
}

/*
 * Converts Network domain objects to and from SQLDelight network rows. upsertNetwork widens Int
 * fields to Long and stores keepSeparate as 1 or 0. toNetworkOrNull narrows them back and reads
 * any nonzero keepSeparate as true.
 */
fun NetworkQueries.upsertNetwork(network: Network) {
    // Arguments are positional, so their order must match the upsert statement's parameters.
    // protocol is stored by enum name so that NodeProtocol.valueOf can read it back.
    upsert(
        network.id,
        network.protocol.name,
        network.name,
        network.color?.toLong(),
        network.bandwidth?.toLong(),
        network.spreadFactor?.toLong(),
        network.frequency,
        network.frequencySlot?.toLong(),
        network.region?.toLong(),
        network.publicChannelName,
        network.publicChannelPsk,
        network.publicChannelSlotIndex.toLong(),
        network.createdAtMs,
        network.community,
        if (network.keepSeparate) 1L else 0L,
        network.baud?.toLong(),
    )
}

/** Maps a row to a [Network]; rows that fail to map (e.g. an unknown protocol) yield `null`. */
fun NetworkEntity.toNetworkOrNull(): Network? =
    try {
        // Long.toInt truncates a stored value outside Int range instead of throwing.
        Network(
            id,
            NodeProtocol.valueOf(protocol),
            name,
            color?.toInt(),
            bandwidth?.toInt(),
            spreadFactor?.toInt(),
            frequency,
            frequencySlot?.toInt(),
            region?.toInt(),
            publicChannelName,
            publicChannelPsk,
            publicChannelSlotIndex.toInt(),
            createdAtMs,
            community,
            keepSeparate != 0L,
            baud?.toInt(),
        )
    } catch (e: Exception) {
        null
    }
