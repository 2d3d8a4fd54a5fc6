/*
 * Moves contacts, their per-network presence and contact link groups between the database and
 * backup records. Export reads all presence rows once, attaches them to each contact and separates
 * infrastructure contacts from regular ones. Import writes networks, nodes, contacts and then link
 * groups in that order within one transaction, so each later step can drop references to ids that
 * are not stored. Contacts and presence rows are merged with local copies by last-seen time.
 */
package chat.ramble.persistence

import chat.ramble.backup.ContactBackup
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.LinkGroups
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.BackupRepository
import chat.ramble.util.currentTimeMs
import kotlin.io.encoding.Base64

class SqlDelightBackupRepository(
    private val db: RambleDatabase,
) : BackupRepository {

    override suspend fun exportContacts(): Pair<List<ContactBackup>, List<ContactBackup>> {
        // Presence is read in a single query and grouped by contact id, so each contact needs only
        // a map lookup. A contact with no rows gets an empty list.
        val presenceByContact = db.contactNetworkPresenceQueries.selectAll()
            .executeAsList()
            .groupBy { it.contactId }
        val all = db.contactQueries.selectAll().executeAsList().map { contact ->
            contact.toBackup(presenceByContact[contact.id].orEmpty())
        }
        // partition puts matching items first, so infra holds the infrastructure contacts. The
        // returned pair is ordered regular first and infrastructure second.
        val (infra, regular) = all.partition { it.isInfrastructure() }
        return regular to infra
    }

    /**
     * If a contact id appears in more than one link row, associate keeps the last row's group id.
     */
    override suspend fun exportContactLinks(): List<List<String>> =
        LinkGroups.groupsOf(db.contactLinkQueries.selectAll().executeAsList().associate { it.contactId to it.groupId })

    override suspend fun importAtomic(
        networks: List<Network>,
        nodes: List<Node>,
        contacts: List<ContactBackup>,
        contactLinks: List<List<String>>,
    ) {
        // Networks and nodes must be written before contacts, because importContact nulls or skips
        // network and node ids that are not stored yet.
        db.transaction {
            networks.forEach { db.networkQueries.upsertNetwork(it) }
            nodes.forEach { db.nodeQueries.upsertNode(it) }
            contacts.forEach { importContact(it) }
            // Drop member ids that don't exist as contacts after the imports above.
            val now = currentTimeMs()
            // distinct drops repeated ids within a group before each id is checked against the
            // contacts table. now is read once, so every group gets the same timestamp.
            contactLinks.forEach { group ->
                ContactLinkWrites.linkInTxn(
                    db,
                    group.distinct().filter { db.contactQueries.selectById(it).executeAsOneOrNull() != null },
                    now,
                )
            }
        }
    }

    /**
     * A null id counts as missing without running a query.
     */
    private fun networkExists(id: String?) =
        id != null && db.networkQueries.selectById(id).executeAsOneOrNull() != null

    private fun nodeExists(id: String?) =
        id != null && db.nodeQueries.selectById(id).executeAsOneOrNull() != null

    private fun importContact(c: ContactBackup) {
        val existing = db.contactQueries.selectById(c.id).executeAsOneOrNull()
        // The backup replaces the whole row when there is no local row or when its last-seen time
        // is at least the local one, so ties go to the backup.
        if (existing == null || existing.lastSeenMs <= c.lastSeenMs) {
            val net = c.lastDmNetworkId?.takeIf { networkExists(it) }
            val node = c.lastDmNodeId?.takeIf { nodeExists(it) }
            // The favorite, signs-packets and muted flags are ORed with the local row, so an
            // import never clears them. Blocked comes from the backup alone. The DM network and
            // node are kept only as a pair: a stored network with a missing node writes both as
            // null. firstSeenMs is the smallest positive value: local 500 with backup 0 gives 500,
            // and both 0 gives 0.
            db.contactQueries.upsert(
                id = c.id,
                publicKey = c.publicKeyBase64?.let { Base64.decode(it) },
                hexUserId = c.hexUserId,
                shortName = c.shortName,
                longName = c.longName,
                hardwareModel = c.hardwareModel,
                role = c.role,
                protocol = c.protocol,
                isMessagable = if (c.isMessagable) 1L else 0L,
                positionLat = c.positionLat,
                positionLon = c.positionLon,
                positionUpdatedMs = c.positionUpdatedMs,
                isFavorite = if (c.isFavorite || existing?.isFavorite == 1L) 1L else 0L,
                isBlocked = if (c.isBlocked) 1L else 0L,
                firstSeenMs = listOfNotNull(existing?.firstSeenMs, c.firstSeenMs).filter { it > 0 }.minOrNull() ?: 0L,
                lastSeenMs = c.lastSeenMs,
                lastDmNetworkId = if (node != null) net else null,
                lastDmNodeId = if (net != null) node else null,
                signsPackets = if (c.signsPackets || existing?.signsPackets == 1L) 1L else 0L,
                statusMessage = c.statusMessage,
                statusMessageUpdatedMs = c.statusMessageUpdatedMs,
                shortNameHint = c.shortNameHint,
                aprsSymbol = c.aprsSymbol,
                aprsComment = c.aprsComment,
                aprsPhg = c.aprsPhg,
                isMuted = if (c.isMuted || existing?.isMuted == 1L) 1L else 0L,
            )
        } else if (c.isFavorite && existing.isFavorite == 0L) {
            // Local copy is newer: only carry over the favorite flag from the backup.
            db.contactQueries.updateFavorite(1L, c.id)
        }
        // Merge presence rows regardless of which whole-record won above, keeping
        // whichever copy was seen most recently per network.
        c.presence.forEach { p ->
            if (!networkExists(p.networkId)) return@forEach
            val existingPresence = db.contactNetworkPresenceQueries
                .selectOne(c.id, p.networkId).executeAsOneOrNull()
            // The local row wins only when it is strictly newer, so on equal times the backup's
            // presence is written.
            if (existingPresence != null && existingPresence.lastSeenMs > p.lastSeenMs) return@forEach
            db.contactNetworkPresenceQueries.upsert(
                contactId = c.id,
                networkId = p.networkId,
                lastNodeId = p.lastNodeId.takeIf { nodeExists(it) },
                lastSeenMs = p.lastSeenMs,
                hops = p.hops,
                recentHops = p.recentHops,
                recentSnr = p.recentSnr,
                recentChannelUtilization = p.recentChannelUtilization,
                outboundPath = p.outboundPath,
                outboundPathHashMode = p.outboundPathHashMode,
                inboundPath = p.inboundPath,
                inboundPathUpdatedMs = p.inboundPathUpdatedMs,
                directPacketCount = p.directPacketCount,
                indirectPacketCount = p.indirectPacketCount,
                directRssiEwma = p.directRssiEwma,
                neighborConfirmedMs = p.neighborConfirmedMs,
            )
        }
    }

}
