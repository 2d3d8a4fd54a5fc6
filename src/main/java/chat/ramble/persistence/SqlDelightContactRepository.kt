/*
 * Stores contacts, their per-network presence, relay-byte fingerprints and neighbor edges in the
 * SQLDelight database, and exposes them as one-shot reads and as flows. Every observe method
 * follows the same pipeline: the query becomes a flow with asFlow, rows are mapped to lists on
 * Dispatchers.Default, converted to domain models and deduplicated with distinctUntilChanged. The
 * upsert path runs in this order: redirect a provisional id, fold matching provisional rows and
 * their references into the target id, merge the incoming contact with the stored row, then merge
 * the presence. Multi-table writes run inside db.transaction so readers never see a partial merge.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import chat.ramble.db.ContactEntity
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ContactWithPresence
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.NeighborEdge
import chat.ramble.domain.model.NeighborEdgeObservation
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.RelayByteFingerprint
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn

/**
 * Repository bound to one database handle. sharingScope must outlive every collector of
 * observeAll, because the shared contact-list flow runs in it. Private helpers ending in InTxn
 * issue several statements and assume the caller already holds a transaction.
 */
class SqlDelightContactRepository(
    private val db: RambleDatabase,
    private val sharingScope: CoroutineScope,
) : ContactRepository {

    // Shared once in sharingScope so every subscriber of observeAll reuses
    // the same throttled query flow instead of running its own.
    private val sharedAll: Flow<List<Contact>> = db.contactQueries.selectAll()
        .asFlow()
        .throttled()
        .mapToList(Dispatchers.Default)
        .map { rows -> rows.map { it.toContact() } }
        .distinctUntilChanged()
        .shareIn(sharingScope, SharingStarted.WhileSubscribed(5_000, 0), replay = 1)

    /**
     * All callers get the same shared flow. A collector that joins while the flow is active
     * receives the last list from the replay cache at once. WhileSubscribed(5_000, 0) keeps the
     * query alive for five seconds after the last collector leaves, and then clears the replay
     * cache immediately.
     */
    override fun observeAll(): Flow<List<Contact>> = sharedAll

    /**
     * Emits null while no row has this id. Because of distinctUntilChanged, repeated identical
     * rows after unrelated table changes are not re-emitted.
     */
    override fun observeById(contactId: String): Flow<Contact?> = db.contactQueries
        .selectById(contactId)
        .asFlow()
        .mapToOneOrNull(Dispatchers.Default)
        .let(::SqlDelightContactRepositoryObserveByIdFlow)
        .distinctUntilChanged()

    /**
     * combine recomputes whenever either the contact list or this network's presence set emits.
     * Only contacts with a presence on networkId appear. For example, contacts A, B and C with
     * presences for A (lastSeen 500) and C (lastSeen 900) yield [C, A], and B is dropped. Unlike
     * observeAll, this builds its own contact query rather than reusing sharedAll.
     */
    override fun observeForNetwork(networkId: String): Flow<List<ContactWithPresence>> =
        combine(
            db.contactQueries.selectAll()
                .asFlow()
                .throttled()
                .mapToList(Dispatchers.Default)
                .let(::SqlDelightContactRepositoryForNetworkContactsFlow),
            db.contactNetworkPresenceQueries.selectForNetwork(networkId)
                .asFlow()
                .mapToList(Dispatchers.Default)
                .let(::SqlDelightContactRepositoryForNetworkPresenceFlow),
        ) { all, presences ->
            // The presence query is ordered by lastSeenMs DESC, and the result keeps that order.
            SqlDelightContactRepositoryForNetworkCombine()(all, presences)
        }.distinctUntilChanged()

    /**
     * All presence rows of one contact across every network, re-emitted only when the mapped list
     * actually changes.
     */
    override fun observePresences(contactId: String): Flow<List<ContactNetworkPresence>> =
        db.contactNetworkPresenceQueries.selectForContact(contactId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::PresencesFlow)
            .distinctUntilChanged()

    /**
     * The cutoff is currentTimeMs() minus seven days, fixed at build time. A flow collected for a
     * long time therefore keeps comparing against that original cutoff.
     */
    override fun observeDirectContactIds(): Flow<Set<String>> {
        // The window start is computed once, when the flow is built.
        val flow = db.contactNetworkPresenceQueries
            .selectDirectContactIds(currentTimeMs() - DIRECT_CONTACT_WINDOW_MS)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::SqlDelightContactRepositoryDirectContactIdsFlow)
            .distinctUntilChanged()
        return flow
    }

    /**
     * Rows (a, n1), (a, n2), (b, n1) become {a: {n1, n2}, b: {n1}}. Duplicate pairs collapse
     * through toSet.
     */
    override fun observeNetworkIdsByContactId(): Flow<Map<String, Set<String>>> =
        db.contactNetworkPresenceQueries.selectAllPresenceIds()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::NetworkIdsByContactIdFlow)
            .distinctUntilChanged()

    /**
     * associate keeps the last row per contactId, so the map holds exactly one presence per
     * contact even if the query returned more.
     */
    override fun observeFreshestPresenceByContactId(): Flow<Map<String, ContactNetworkPresence>> =
        db.contactNetworkPresenceQueries.selectFreshestPresenceByContact()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::SqlDelightContactRepositoryFreshestPresenceFlow)
            .distinctUntilChanged()

    /**
     * Same keyed shape as observeFreshestPresenceByContactId, but restricted to one network's
     * presence rows.
     */
    override fun observePresenceByContactIdForNetwork(
        networkId: String,
    ): Flow<Map<String, ContactNetworkPresence>> =
        db.contactNetworkPresenceQueries.selectForNetwork(networkId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::PresenceByContactIdFlow)
            .distinctUntilChanged()

    /**
     * Contacts whose viaNodeId is null are left out of the map instead of mapping to null.
     */
    override fun observeViaNodeByContactId(): Flow<Map<String, String>> =
        db.contactQueries.selectViaNodeByContactId()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.mapNotNull { row ->
                    row.viaNodeId?.let { row.contactId to it }
                }.toMap()
            }
            .distinctUntilChanged()

    /**
     * One-shot reads run the query immediately on the caller's coroutine, with no flow or
     * dispatcher switch.
     */
    override suspend fun getAll(): List<Contact> =
        db.contactQueries.selectAll().executeAsList().map { it.toContact() }

    /**
     * executeAsOneOrNull returns null for no row and throws if the query yields more than one.
     */
    override suspend fun getById(contactId: String): Contact? =
        db.contactQueries.selectById(contactId).executeAsOneOrNull()?.toContact()

    override suspend fun getByHex(hexUserId: String): List<Contact> =
        db.contactQueries.selectByHex(hexUserId).executeAsList().map { it.toContact() }

    override suspend fun getPresences(contactId: String): List<ContactNetworkPresence> =
        db.contactNetworkPresenceQueries.selectForContact(contactId)
            .executeAsList()
            .map { it.toPresence() }

    override suspend fun getPresence(contactId: String, networkId: String): ContactNetworkPresence? =
        db.contactNetworkPresenceQueries.selectOne(contactId, networkId)
            .executeAsOneOrNull()?.toPresence()

    /**
     * executeAsOne throws if the count query returns no row. A COUNT query always returns exactly
     * one.
     */
    override suspend fun countForNetwork(networkId: String): Long =
        db.contactNetworkPresenceQueries.countForNetwork(networkId).executeAsOne()

    /**
     * The protocol is matched by its enum name, the same string form that upsertInTransaction
     * writes into the protocol column.
     */
    override suspend fun findIdByHex(hexUserId: String, protocol: NodeProtocol): String? =
        db.contactQueries.selectIdByHex(hexUserId, protocol.name).executeAsOneOrNull()

    /**
     * Input is trimmed and lower-cased before lookup, so "  Alice " searches for "alice".
     */
    override suspend fun findMeshCoreIdByName(longName: String): String? {
        val needle = longName.trim().lowercase()
        // A blank name never matches.
        if (needle.isEmpty()) return null
        return db.contactQueries.selectMeshCoreIdByName(needle).executeAsOneOrNull()
    }

    /**
     * Same normalisation as findMeshCoreIdByName, applied to the placeholder query.
     */
    override suspend fun findMeshCorePlaceholderIdByName(longName: String): String? {
        val needle = longName.trim().lowercase()
        // A blank name never matches.
        if (needle.isEmpty()) return null
        return db.contactQueries.selectMeshCorePlaceholderIdByName(needle).executeAsOneOrNull()
    }

    /**
     * An empty prefix returns early, which also keeps p.last() from throwing on an empty string.
     */
    override suspend fun findMeshCoreRelayIdsByHexPrefix(prefix: String): List<String> {
        if (prefix.isEmpty()) return emptyList()
        val p = prefix.lowercase()
        // Compute the prefix's lex-successor bound: increment the last
        // char.
        val upperExclusive = p.dropLast(1) + (p.last() + 1)
        return db.contactQueries.selectMeshCoreRelayIdsByHexPrefix(
            prefixLo = p,
            prefixHi = upperExclusive,
        ).executeAsList()
    }

    override suspend fun upsert(contact: Contact, presence: ContactNetworkPresence?) {
        // Even a single upsert may rename references across many tables and delete provisional
        // rows, so it runs in one transaction.
        db.transaction { upsertInTransaction(contact, presence) }
    }

    override suspend fun upsertAll(items: List<Pair<Contact, ContactNetworkPresence?>>) {
        // An empty batch returns without opening a transaction.
        if (items.isEmpty()) return
        // The whole batch runs in one transaction.
        db.transaction {
            for ((contact, presence) in items) upsertInTransaction(contact, presence)
        }
    }

    /**
     * Merges one incoming contact into the stored row without losing data. Non-null incoming
     * fields win over stored ones, while sticky flags and fields owned by other writers are kept.
     * The presence is merged last. This must be called inside a transaction, because it reads and
     * writes several tables and relies on seeing a consistent state between those steps.
     */
    private fun upsertInTransaction(
        incoming: Contact,
        incomingPresence: ContactNetworkPresence?,
    ) {
        // A Meshtastic provisional (`mt:`) id is redirected onto the
        // freshest non-provisional row with the same hex and protocol.
        val forwardedId = canonicalIdForProvisionalInTxn(incoming)
        // Shadowing the parameters means every later step writes under the forwarded id.
        val incoming = if (forwardedId != null) incoming.copy(id = forwardedId) else incoming
        // The presence is repointed together with the contact, so its contactId matches the row
        // written below.
        val incomingPresence = if (forwardedId != null) {
            incomingPresence?.copy(contactId = forwardedId)
        } else {
            incomingPresence
        }
        // Favorite, blocked and muted flags set on any row for the same hex
        // survive the upsert even if the incoming Contact didn't carry them.
        // The rows are read before the merge step, which deletes provisional ones.
        val otherFlaggedRows = db.contactQueries.selectByHex(incoming.hexUserId).executeAsList()
        // Folding runs only for a redirected provisional id or for a keyed, non-provisional
        // contact. A provisional incoming id never absorbs other rows.
        if (forwardedId != null ||
            (incoming.publicKey != null && !Contact.isProvisionalId(incoming.id))
        ) {
            mergeProvisionalIfPresent(incoming)
        }
        // existing is read after the merge step, so it reflects the table once provisional rows
        // for this hex have been folded away.
        val existing = db.contactQueries.selectById(incoming.id).executeAsOneOrNull()
        val protectedByHex = otherFlaggedRows.any { it.isFavorite != 0L }
        val blockedByHex = otherFlaggedRows.any { it.isBlocked != 0L }
        val mutedByHex = otherFlaggedRows.any { it.isMuted != 0L }
        // These flags can be turned on by an upsert but never turned off. Clearing them only
        // happens through setFavorite, setBlocked and setMuted. For example, an incoming
        // isFavorite=false with the stored row favorited still writes 1.
        val favProtected =
            if (incoming.isFavorite || protectedByHex || (existing?.isFavorite ?: 0L) != 0L) 1L else 0L
        val blkProtected =
            if (incoming.isBlocked || blockedByHex || (existing?.isBlocked ?: 0L) != 0L) 1L else 0L
        val mutedProtected =
            if (incoming.isMuted || mutedByHex || (existing?.isMuted ?: 0L) != 0L) 1L else 0L
        // now caps both stored timestamps. With stored lastSeen 5000, incoming 9000 and now 8000,
        // lastSeenMs becomes min(max(5000, 9000), 8000) = 8000.
        val now = currentTimeMs()
        // Optional fields take the incoming value when non-null and fall back to the stored one.
        // Role, protocol and isMessagable always come from the incoming contact. firstSeenMs is
        // the smallest positive value among stored first-seen, incoming first-seen and incoming
        // last-seen, capped at now. For example, stored 1000, incoming 0 and lastSeen 5000 give
        // 1000. When none is positive, it falls back to min(incoming.lastSeenMs, now).
        val candidate = ContactEntity(
            id = incoming.id,
            publicKey = incoming.publicKey ?: existing?.publicKey,
            hexUserId = incoming.hexUserId,
            shortName = incoming.shortName ?: existing?.shortName,
            longName = incoming.longName ?: existing?.longName,
            hardwareModel = incoming.hardwareModel ?: existing?.hardwareModel,
            role = incoming.role.name,
            protocol = incoming.protocol.name,
            isMessagable = if (incoming.isMessagable) 1L else 0L,
            positionLat = incoming.position?.latitude ?: existing?.positionLat,
            positionLon = incoming.position?.longitude ?: existing?.positionLon,
            positionUpdatedMs = incoming.positionUpdatedMs ?: existing?.positionUpdatedMs,
            isFavorite = favProtected,
            isBlocked = blkProtected,
            firstSeenMs = listOfNotNull(
                existing?.firstSeenMs.takeIf { it != null && it > 0L },
                incoming.firstSeenMs.takeIf { it > 0L },
                incoming.lastSeenMs.takeIf { it > 0L },
            ).minOrNull()?.coerceAtMost(now)
                ?: minOf(incoming.lastSeenMs, now),
            lastSeenMs = minOf(
                maxOf(existing?.lastSeenMs ?: 0L, incoming.lastSeenMs),
                now,
            ),
            lastDmNetworkId = incoming.lastDmNetworkId ?: existing?.lastDmNetworkId,
            lastDmNodeId = incoming.lastDmNodeId ?: existing?.lastDmNodeId,
            // Once set, the signing flag is never cleared by an upsert.
            signsPackets = if (incoming.signsPackets || (existing?.signsPackets ?: 0L) != 0L) 1L else 0L,
            // Status message and short-name hint are owned by their
            // dedicated writers; the stored values are kept.
            statusMessage = existing?.statusMessage,
            statusMessageUpdatedMs = existing?.statusMessageUpdatedMs,
            shortNameHint = existing?.shortNameHint,
            // APRS fields fall back to the stored values when the
            // incoming ones are null.
            aprsSymbol = incoming.aprsSymbol ?: existing?.aprsSymbol,
            aprsComment = incoming.aprsComment ?: existing?.aprsComment,
            aprsPhg = incoming.aprsPhg ?: existing?.aprsPhg,
            isMuted = mutedProtected,
        )
        // Skip the write when only lastSeenMs moved forward.
        if (existing == null || !sameButFresherLastSeen(existing, candidate)) {
            // The upsert writes every column of the candidate, so a field omitted here would be
            // overwritten with whatever the generated query defaults to.
            db.contactQueries.upsert(
                id = candidate.id,
                publicKey = candidate.publicKey,
                hexUserId = candidate.hexUserId,
                shortName = candidate.shortName,
                longName = candidate.longName,
                hardwareModel = candidate.hardwareModel,
                role = candidate.role,
                protocol = candidate.protocol,
                isMessagable = candidate.isMessagable,
                positionLat = candidate.positionLat,
                positionLon = candidate.positionLon,
                positionUpdatedMs = candidate.positionUpdatedMs,
                isFavorite = candidate.isFavorite,
                isBlocked = candidate.isBlocked,
                firstSeenMs = candidate.firstSeenMs,
                lastSeenMs = candidate.lastSeenMs,
                lastDmNetworkId = candidate.lastDmNetworkId,
                lastDmNodeId = candidate.lastDmNodeId,
                signsPackets = candidate.signsPackets,
                statusMessage = candidate.statusMessage,
                statusMessageUpdatedMs = candidate.statusMessageUpdatedMs,
                shortNameHint = candidate.shortNameHint,
                aprsSymbol = candidate.aprsSymbol,
                aprsComment = candidate.aprsComment,
                aprsPhg = candidate.aprsPhg,
                isMuted = candidate.isMuted,
            )
        }
        // The presence is written after the contact row, so its contactId always refers to a row
        // that exists at this point.
        if (incomingPresence != null) upsertPresenceInTransaction(incomingPresence)
    }

    /**
     * Merges one presence into the stored (contactId, networkId) row. Caller-owned fields are
     * overwritten when supplied. Columns maintained by counters, ring appenders and path writers
     * are copied from the stored row, so a general upsert never resets them.
     */
    private fun upsertPresenceInTransaction(p: ContactNetworkPresence) {
        val existing = db.contactNetworkPresenceQueries.selectOne(p.contactId, p.networkId).executeAsOneOrNull()
        // Non-empty incoming histories replace the stored ones; empty ones
        // keep what is stored.
        val mergedHops = p.recentHops.takeIf { it.isNotEmpty() }?.joinToString(",")
            ?: existing?.recentHops
            ?: ""
        // SNR history follows the same rule as hops.
        val mergedSnr = p.recentSnr.takeIf { it.isNotEmpty() }?.joinToString(",")
            ?: existing?.recentSnr
            ?: ""
        // Caller-supplied path wins; the stored value survives when the
        // caller supplies neither a path nor a hash mode.
        val mergedOutboundPath = if (p.outboundPath.isEmpty() && p.outboundPathHashMode == 0) {
            existing?.outboundPath.orEmpty()
        } else {
            p.outboundPath.joinToString(",")
        }
        // The hash mode is taken from the caller under exactly the condition that makes the path
        // the caller's, so path and mode always come from the same source.
        val mergedOutboundPathHashMode = if (p.outboundPath.isNotEmpty() || p.outboundPathHashMode != 0) {
            p.outboundPathHashMode.toLong()
        } else {
            existing?.outboundPathHashMode ?: 0L
        }
        // recentChannelUtilization is owned by appendChannelUtilization;
        // re-use the existing value so a presence upsert doesn't wipe the
        // history.
        db.contactNetworkPresenceQueries.upsert(
            contactId = p.contactId,
            networkId = p.networkId,
            lastNodeId = p.lastNodeId ?: existing?.lastNodeId,
            // Clamp to wall-clock so future timestamps can't win MAX forever.
            lastSeenMs = minOf(
                maxOf(existing?.lastSeenMs ?: 0L, p.lastSeenMs),
                currentTimeMs(),
            ),
            hops = p.hops?.toLong() ?: existing?.hops,
            recentHops = mergedHops,
            recentSnr = mergedSnr,
            recentChannelUtilization = existing?.recentChannelUtilization ?: "",
            outboundPath = mergedOutboundPath,
            outboundPathHashMode = mergedOutboundPathHashMode,
            inboundPath = existing?.inboundPath ?: "",
            inboundPathUpdatedMs = existing?.inboundPathUpdatedMs,
            directPacketCount = existing?.directPacketCount ?: 0L,
            indirectPacketCount = existing?.indirectPacketCount ?: 0L,
            directRssiEwma = existing?.directRssiEwma,
            neighborConfirmedMs = existing?.neighborConfirmedMs,
        )
    }

    /**
     * Insert a key-less stub for a `mt:` or `mc:synth:` provisional id,
     * with first-seen and last-seen both set to [lastSeenMs].
     *
     * Returns null without writing when [contactId] uses neither scheme
     * or carries an empty hex after the prefix. For a sender whose full
     * public key is known, use [seedPubKeyContactInTxn] instead.
     */
    private fun seedProvisionalContactInTxn(contactId: String, lastSeenMs: Long): Unit? {
        // For "mt:ab12" the result is MESHTASTIC and "ab12". For "mc:synth:ab12" it is MESHCORE
        // and "ab12". Any other id returns null before anything is written.
        val (protocol, hex) = when {
            contactId.startsWith("mt:") -> NodeProtocol.MESHTASTIC to contactId.removePrefix("mt:")
            contactId.startsWith("mc:synth:") -> NodeProtocol.MESHCORE to contactId.removePrefix("mc:synth:")
            else -> return null
        }
        // "mt:" with nothing after it would give an empty hexUserId, so it is rejected.
        if (hex.isEmpty()) return null
        // The stub has no key, names or flags. A later upsertInTransaction fills these in through
        // its field fallbacks.
        db.contactQueries.upsert(
            id = contactId,
            publicKey = null,
            hexUserId = hex,
            shortName = null,
            longName = null,
            hardwareModel = null,
            role = "UNKNOWN",
            protocol = protocol.name,
            isMessagable = 0L,
            positionLat = null,
            positionLon = null,
            positionUpdatedMs = null,
            isFavorite = 0L,
            isBlocked = 0L,
            firstSeenMs = lastSeenMs,
            lastSeenMs = lastSeenMs,
            lastDmNetworkId = null,
            lastDmNodeId = null,
            signsPackets = 0L,
            statusMessage = null,
            statusMessageUpdatedMs = null,
            shortNameHint = null,
            aprsSymbol = null,
            aprsComment = null,
            aprsPhg = null,
            isMuted = 0L,
        )
        // A Unit result means the stub was written, and null means it was skipped.
        // setShortNameHint and updateLastSeen branch on this difference.
        return Unit
    }

    /**
     * For a Meshtastic contact with a provisional `mt:` id, returns the id
     * of the most recently seen non-provisional Meshtastic row sharing its
     * hex, or null when the contact isn't such a provisional one or no
     * such row exists.
     */
    private fun canonicalIdForProvisionalInTxn(contact: Contact): String? {
        // Redirects only when the contact is Meshtastic and its id carries the "mt:" prefix.
        // Everything else keeps its own id.
        if (contact.protocol != NodeProtocol.MESHTASTIC) return null
        if (!contact.id.startsWith("mt:")) return null
        // Among rows sharing the hex, only Meshtastic non-provisional ones qualify. For example,
        // rows lastSeen 10 at id X and 20 at id Y pick Y. With no qualifying row, the provisional
        // id is used as is.
        return db.contactQueries.selectByHex(contact.hexUserId)
            .executeAsList()
            .asSequence()
            .filter { it.protocol == contact.protocol.name }
            .filterNot { Contact.isProvisionalId(it.id) }
            .maxByOrNull { it.lastSeenMs }
            ?.id
    }

    /**
     * When [contactId] is a Meshtastic provisional (`mt:<hex>`) id and no
     * row exists at that id, returns the most recently seen
     * non-provisional Meshtastic row whose `hexUserId` matches the hex
     * after the prefix.
     *
     * Returns null when:
     *  - [contactId] is not `mt:`-prefixed.
     *  - A row at [contactId] already exists.
     *  - No non-provisional Meshtastic row matches the hex.
     */
    private fun pubKeyIdForProvisionalInTxn(contactId: String): String? {
        // Unlike canonicalIdForProvisionalInTxn, this takes a raw id, parses the hex itself and
        // also checks the row table.
        if (!contactId.startsWith("mt:")) return null
        // If the provisional id already has its own row, it is left in place instead of being
        // redirected.
        if (db.contactQueries.selectById(contactId).executeAsOneOrNull() != null) return null
        val hexUserId = contactId.removePrefix("mt:")
        return db.contactQueries.selectByHex(hexUserId)
            .executeAsList()
            .asSequence()
            .filter { it.protocol == NodeProtocol.MESHTASTIC.name }
            .filterNot { Contact.isProvisionalId(it.id) }
            .maxByOrNull { it.lastSeenMs }
            ?.id
    }

    /**
     * Each provisional row is merged by moving its references first and then deleting the row. The
     * delete must come after the rename, otherwise the child rows would still point at an id that
     * is being removed.
     */
    private fun mergeProvisionalIfPresent(contact: Contact) {
        // Fold provisional rows with the same hex and protocol into the
        // incoming id, then drop them. Only the matching protocol is
        // touched so a hex shared across protocols isn't collapsed.
        val stale = db.contactQueries.selectByHex(contact.hexUserId).executeAsList()
        for (row in stale) {
            // The incoming row itself and non-provisional rows are never folded, so two keyed
            // contacts with the same hex both survive.
            if (row.id == contact.id) continue
            if (!Contact.isProvisionalId(row.id)) continue
            if (row.protocol != contact.protocol.name) continue
            renameContactReferencesInTxn(row.id, contact.id)
            db.contactQueries.delete(row.id)
        }

        // References may still sit under the derived Meshtastic
        // provisional id even when no contact row exists for it.
        if (contact.protocol == NodeProtocol.MESHTASTIC) {
            val provisionalId = Contact.provisionalMeshtasticId(contact.hexUserId)
            // When the incoming id is itself the derived provisional id, a rename would only map
            // the id onto itself, so it is skipped.
            if (provisionalId != contact.id) {
                renameContactReferencesInTxn(provisionalId, contact.id)
            }
        }
    }

    /**
     * Moves every reference held under oldId across history, message, activity, pin, link, metric,
     * packet-count, path and presence tables over to newId. It must run inside a transaction so a
     * failure leaves no table half-renamed. The contact row at oldId is not touched here. Callers
     * delete it themselves afterwards when needed.
     */
    private fun renameContactReferencesInTxn(oldId: String, newId: String) {
        // Where the rename could collide with rows already held by newId,
        // the conflicting old rows are dropped first.
        db.positionHistoryQueries.deleteOrphansConflictingWith(
            oldId = oldId,
            newId = newId,
        )
        // This runs after the conflicting-orphan delete, so the rename only moves rows that do not
        // clash with rows newId already has.
        db.positionHistoryQueries.renameContactId(
            newId = newId,
            oldId = oldId,
        )
        // Rename, then drop whatever the rename couldn't move.
        db.channelNodeSeenQueries.renameContactId(
            newId = newId,
            oldId = oldId,
        )
        // Whatever channel-seen rows remain under oldId after the rename are removed, so none are
        // left pointing at the old id.
        db.channelNodeSeenQueries.deleteForContact(oldId)
        db.contactPinQueries.renameContactId(
            newId = newId,
            oldId = oldId,
        )
        // Leftover pins under oldId are removed the same way.
        db.contactPinQueries.deleteForContact(oldId)
        // Link rows are moved by a shared helper, using the same db handle and the caller's
        // transaction.
        ContactLinkWrites.renameInTxn(db, oldId, newId)
        db.deviceMetricsHistoryQueries.renameContactId(
            newId = newId,
            oldId = oldId,
        )
        db.environmentMetricsHistoryQueries.renameContactId(
            newId = newId,
            oldId = oldId,
        )
        db.signalSampleHistoryQueries.renameContactId(
            newId = newId,
            oldId = oldId,
        )
        db.hopSampleHistoryQueries.renameContactId(
            newId = newId,
            oldId = oldId,
        )
        // Daily packet counts are merged: make sure newId has a row for
        // each of oldId's dates, add oldId's counts onto it, then drop the
        // old rows.
        db.packetCountDailyQueries.ensureRenameTargets(
            newId = newId,
            oldId = oldId,
        )
        // This runs after ensureRenameTargets and before deleteForContact. Reordering these steps
        // would either leave no target rows to add into or drop the old counts before they were
        // merged.
        db.packetCountDailyQueries.addRenamedCounts(
            newId = newId,
            oldId = oldId,
        )
        db.packetCountDailyQueries.deleteForContact(oldId)
        db.pathObservationHistoryQueries.renameContactId(
            newId = newId,
            oldId = oldId,
        )
        db.activityQueries.renameFromContactId(
            newId = newId,
            oldId = oldId,
        )
        db.messageQueries.renameFromContactId(
            newId = newId,
            oldId = oldId,
        )
        db.messageQueries.renameDmContactId(
            newId = newId,
            oldId = oldId,
        )
        // Rows whose reactionsJson mentions [oldId] get it replaced with
        // [newId].
        val referencing = db.messageQueries.selectReactionsJsonContaining(oldId).executeAsList()
        // replace is a plain substring swap on the JSON text. For example, {"👍":["old"]} becomes
        // {"👍":["new"]}, and every other occurrence of the old id in that string changes too.
        for (row in referencing) {
            db.messageQueries.updateReactionsJsonById(
                reactionsJson = row.reactionsJson.replace(oldId, newId),
                id = row.id,
            )
        }
        // Presence rows are repointed too, dropping the (contact, network)
        // pairs that newId already holds.
        db.contactNetworkPresenceQueries.deleteOrphansConflictingWith(
            oldId = oldId,
            newId = newId,
        )
        // Presence moves last, after the conflicting pairs are removed, so each (newId, network)
        // pair exists at most once.
        db.contactNetworkPresenceQueries.renameContactId(
            newId = newId,
            oldId = oldId,
        )
    }

    override suspend fun setFavorite(contactId: String, favorite: Boolean) {
        // A direct column update, and the only path that can clear a favorite, since upsert keeps
        // the flag set once any row for the hex has it.
        db.contactQueries.updateFavorite(if (favorite) 1L else 0L, contactId)
    }

    override suspend fun setBlocked(contactId: String, blocked: Boolean) {
        // The only path that can clear the blocked flag, for the same reason.
        db.contactQueries.updateBlocked(if (blocked) 1L else 0L, contactId)
    }

    override suspend fun setMuted(contactId: String, muted: Boolean) {
        // The only path that can clear the muted flag.
        db.contactQueries.updateMuted(if (muted) 1L else 0L, contactId)
    }

    /**
     * Emits the current set of muted contact ids, deduplicated after each table change.
     */
    override fun observeMutedIds(): Flow<Set<String>> =
        db.contactQueries.selectMutedIds()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::MutedIdsFlow)
            .distinctUntilChanged()

    override suspend fun markSignsPackets(contactId: String) {
        // This sets the flag directly. Combined with the upsert rule, the flag then stays set.
        db.contactQueries.markSignsPackets(contactId)
    }

    override suspend fun updateStatusMessage(contactId: String, status: String, updatedMs: Long) {
        // A blank status clears both the message and its timestamp.
        val trimmed = status.trim()
        db.contactQueries.updateStatusMessage(
            statusMessage = trimmed.ifEmpty { null },
            statusMessageUpdatedMs = if (trimmed.isEmpty()) null else updatedMs,
            id = contactId,
        )
    }

    override suspend fun setShortNameHint(
        contactId: String,
        hexUserId: String,
        hint: String,
        seenAtMs: Long,
    ) {
        // Without a row at contactId a stub is created first (provisional
        // ids via seedProvisionalContactInTxn, full public-key ids via
        // seedPubKeyContactInTxn); if no stub can be made, nothing is
        // written. Rows that already carry a short name or this very hint
        // are left alone.
        db.transaction {
            val existing = db.contactQueries.selectById(contactId).executeAsOneOrNull()
            if (existing == null) {
                // The id form decides how the stub is created. An id that is neither provisional
                // nor 64 chars gets no stub, so the hint is dropped.
                if (Contact.isProvisionalId(contactId)) {
                    if (seedProvisionalContactInTxn(contactId, seenAtMs) == null) return@transaction
                } else if (seedPubKeyContactInTxn(contactId, hexUserId, seenAtMs) == null) {
                    return@transaction
                }
            } else if (existing.shortName != null || existing.shortNameHint == hint) {
                return@transaction
            }
            // This runs only when the row exists without a short name, or was just seeded.
            db.contactQueries.setShortNameHint(
                hint = hint,
                id = contactId,
            )
        }
    }

    /**
     * Creates a contact for a 64-hex public-key id, parsing the id back
     * into the 32-byte public key. Returns null without writing when the
     * id isn't 64 chars, [hexUserId] is empty or the id isn't valid hex.
     */
    private fun seedPubKeyContactInTxn(contactId: String, hexUserId: String, seenAtMs: Long): Unit? {
        // A public-key id is exactly 64 hex characters, two per byte of a 32-byte key. Any other
        // length is rejected before parsing.
        if (contactId.length != 64 || hexUserId.isEmpty()) return null
        // Each byte comes from one character pair. "7f" parses to 127, and "ff" parses to 255,
        // which toByte wraps to -1. A non-hex pair throws NumberFormatException, which runCatching
        // turns into null.
        val bytes = runCatching {
            ByteArray(32) { i ->
                val cursor = i * 2
                contactId.substring(cursor, cursor + 2)
                    .toInt(16)
                    .toByte()
            }
        }.getOrNull() ?: return null
        // The seed goes through the full upsert path, so flags shared by hex and provisional
        // folding apply to it as well. The protocol is always MESHTASTIC, and hexUserId is stored
        // lower-cased.
        upsertInTransaction(
            incoming = Contact(
                id = contactId,
                publicKey = bytes,
                hexUserId = hexUserId.lowercase(),
                protocol = NodeProtocol.MESHTASTIC,
                lastSeenMs = seenAtMs,
                firstSeenMs = seenAtMs,
            ),
            incomingPresence = null,
        )
        return Unit
    }

    override suspend fun rememberDmRoute(contactId: String, networkId: String, nodeId: String) {
        db.contactQueries.rememberDmRoute(
            networkId = networkId,
            nodeId = nodeId,
            id = contactId,
        )
    }

    /**
     * Records that a contact was heard, optionally on a network with hop and SNR samples. The
     * contact row and the presence row are both created on demand. Writes to the contact row are
     * throttled by CONTACT_LAST_SEEN_UPDATE_THRESHOLD_MS.
     */
    override suspend fun updateLastSeen(
        contactId: String,
        networkId: String,
        nodeId: String,
        lastSeenMs: Long,
        hops: Int?,
        snr: Float?,
    ) {
        // Contact and presence writes land as one unit.
        db.transaction {
            // An `mt:` id without a row of its own is redirected onto the
            // matching non-provisional row, so no fresh provisional row is
            // created for it.
            val targetId = pubKeyIdForProvisionalInTxn(contactId) ?: contactId
            // targetId is either the redirected keyed row or the id as given.
            val existingContact = db.contactQueries.selectById(targetId).executeAsOneOrNull()
            if (existingContact == null) {
                // If no stub can be seeded (a non-provisional id with no row), the transaction
                // returns before any presence is written.
                if (seedProvisionalContactInTxn(targetId, lastSeenMs) == null) return@transaction
            } else {
                // Only touch the row once lastSeenMs has advanced by at
                // least the threshold.
                if (lastSeenMs - existingContact.lastSeenMs >= CONTACT_LAST_SEEN_UPDATE_THRESHOLD_MS) {
                    // With stored lastSeen 100_000, an incoming 120_000 (a difference of 20_000)
                    // is skipped and 130_000 is written. An older incoming timestamp gives a
                    // negative difference and never writes.
                    db.contactQueries.updateLastSeenOnly(
                        lastSeenMs = lastSeenMs,
                        id = targetId,
                    )
                }
            }

            // Without a network only the contact row is touched, and there is no presence to
            // update.
            if (networkId == null) return@transaction

            val existingPresence = db.contactNetworkPresenceQueries
                .selectOne(targetId, networkId).executeAsOneOrNull()
            if (existingPresence == null) {
                // A new presence starts its rings with just this sample. For example, hops 3 and
                // snr 5.5 give "3" and "5.5", and absent samples give empty strings.
                db.contactNetworkPresenceQueries.upsert(
                    contactId = targetId,
                    networkId = networkId,
                    lastNodeId = nodeId,
                    lastSeenMs = lastSeenMs,
                    hops = hops?.toLong(),
                    recentHops = hops?.toString().orEmpty(),
                    recentSnr = snr?.toString().orEmpty(),
                    recentChannelUtilization = "",
                    outboundPath = "",
                    outboundPathHashMode = 0L,
                    inboundPath = "",
                    inboundPathUpdatedMs = null,
                    directPacketCount = 0L,
                    indirectPacketCount = 0L,
                    directRssiEwma = null,
                    neighborConfirmedMs = null,
                )
            } else if (hops == null && snr == null) {
                // Nothing to append: only the timestamp and node id move.
                db.contactNetworkPresenceQueries.updateLastSeenOnly(
                    lastSeenMs = lastSeenMs,
                    lastNodeId = nodeId ?: existingPresence.lastNodeId,
                    contactId = targetId,
                    networkId = networkId,
                )
            } else {
                // Append the new sample to each ring that got one, keeping
                // the last RECENT_HISTORY_LENGTH entries.
                val updatedHops = if (hops != null) {
                    // The stored ring is extended with the new hop count and capped at
                    // RECENT_HISTORY_LENGTH (7) entries.
                    appendTrailingN(existingPresence.recentHops, hops.toString(), RECENT_HISTORY_LENGTH)
                } else {
                    existingPresence.recentHops
                }
                val updatedSnr = if (snr != null) {
                    // The SNR ring is capped the same way. Each ring is only extended when its own
                    // sample arrived.
                    appendTrailingN(existingPresence.recentSnr, snr.toString(), RECENT_HISTORY_LENGTH)
                } else {
                    existingPresence.recentSnr
                }
                // Unlike the contact row, presence timestamps are written on every call without a
                // threshold, and a null nodeId keeps the stored node.
                db.contactNetworkPresenceQueries.updateLastSeen(
                    lastSeenMs = lastSeenMs,
                    hops = hops?.toLong() ?: existingPresence.hops,
                    recentHops = updatedHops,
                    recentSnr = updatedSnr,
                    lastNodeId = nodeId ?: existingPresence.lastNodeId,
                    contactId = targetId,
                    networkId = networkId,
                )
            }
        }
    }

    override suspend fun appendChannelUtilization(
        contactId: String,
        networkId: String,
        value: Float,
    ) {
        // now is taken once and used both as the cutoff base and as the new entry's timestamp.
        val now = currentTimeMs()
        // With now = 10_000_000, windowStartMs = 6_400_000. An entry stamped 6_000_000 is pruned,
        // and one stamped 7_000_000 is kept.
        val windowStartMs = now - CH_UTIL_WINDOW_MS
        db.transaction {
            // Channel-utilization ring is encoded as `value@tsMs`. Entries
            // older than the window are pruned and the ring is bounded so
            // the column can't grow without limit.
            val existing = db.contactNetworkPresenceQueries
                .selectRecentChannelUtilization(contactId, networkId)
                .executeAsOneOrNull()
                ?: ""
            // Pruning runs first, then the new entry is appended, then the oldest entries are cut
            // down to 200. The newest sample is therefore always kept.
            val pruned = parseChUtilEntries(existing)
                .filter { it.second >= windowStartMs }
                .plus(value to now)
                .takeLast(CH_UTIL_MAX_ENTRIES)
            // The ring is serialised as comma-separated value@timestamp pairs. For example, 0.25
            // at 7000 becomes "0.25@7000".
            db.contactNetworkPresenceQueries.updateRecentChannelUtilization(
                recentChannelUtilization = pruned.joinToString(",") { "${it.first}@${it.second}" },
                contactId = contactId,
                networkId = networkId,
            )
        }
    }

    override suspend fun incrementDirectCount(contactId: String, networkId: String) {
        // The counter update is delegated to a single query, with no read-modify-write here.
        db.contactNetworkPresenceQueries.incrementDirectCount(contactId, networkId)
    }

    override suspend fun incrementIndirectCount(contactId: String, networkId: String) {
        // The same single-statement update for the indirect counter.
        db.contactNetworkPresenceQueries.incrementIndirectCount(contactId, networkId)
    }

    override suspend fun updateDirectRssi(contactId: String, networkId: String, rssi: Int) {
        // The Int RSSI is widened to Double before the query.
        db.contactNetworkPresenceQueries.updateDirectRssi(rssi.toDouble(), contactId, networkId)
    }

    override suspend fun recordRelayByteSample(
        networkId: String,
        nodeId: String,
        relayByte: String,
        rssi: Int?,
        snr: Float?,
    ) {
        // Relay bytes are stored lower-case.
        val lower = relayByte.lowercase()
        // Read the existing aggregates, fold in one sample and write back
        // within a single transaction.
        db.transaction {
            // With no stored row, folding starts from count 0, variance 0.0 and null means.
            val existing = db.relayByteFingerprintQueries
                .selectOne(networkId, nodeId, lower)
                .executeAsOneOrNull()
            val folded = RelayByteFingerprint.fold(
                prevCount = existing?.sampleCount ?: 0L,
                prevRssiMean = existing?.rssiMean,
                prevRssiVar = existing?.rssiVar ?: 0.0,
                prevSnrMean = existing?.snrMean,
                rssi = rssi,
                snr = snr,
            )
            // updatedMs is stamped with the current wall clock, not a caller-supplied time.
            db.relayByteFingerprintQueries.upsert(
                networkId = networkId,
                nodeId = nodeId,
                relayByte = lower,
                sampleCount = folded.sampleCount,
                rssiMean = folded.rssiMean,
                rssiVar = folded.rssiVar,
                snrMean = folded.snrMean,
                updatedMs = currentTimeMs(),
            )
        }
    }

    /**
     * Keyed by the lower-cased byte prefix, one fingerprint per prefix for this network and node.
     */
    override fun observeRelayByteFingerprints(
        networkId: String,
        nodeId: String,
    ): Flow<Map<String, RelayByteFingerprint>> =
        db.relayByteFingerprintQueries
            .selectForNetworkAndNode(networkId, nodeId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.associate { row -> row.relayByte to row.toFingerprint() }
            }
            .distinctUntilChanged()

    override suspend fun markNeighborConfirmed(contactId: String, networkId: String) {
        // The confirmation time is always the current wall clock.
        db.contactNetworkPresenceQueries.markNeighborConfirmed(
            timestampMs = currentTimeMs(),
            contactId = contactId,
            networkId = networkId,
        )
    }

    override suspend fun recordNeighborEdges(
        networkId: String,
        edges: List<NeighborEdgeObservation>,
        timestampMs: Long,
    ) {
        // An empty list returns without opening a transaction.
        if (edges.isEmpty()) return
        db.transaction {
            for (edge in edges) {
                val fromHex = edge.fromHex.lowercase()
                val toHex = edge.toHex.lowercase()
                // Both ends are lower-cased first. Blank ends and self-loops are skipped, so "AB"
                // to "ab" is never stored.
                if (fromHex.isEmpty() || toHex.isEmpty() || fromHex == toHex) continue
                val existing = db.neighborEdgeQueries
                    .selectOne(networkId, fromHex, toHex)
                    .executeAsOneOrNull()
                // The current mean is passed to foldSnr as a Float, and the result is written back
                // as a Double.
                val folded = NeighborEdgeObservation.foldSnr(
                    prevMean = existing?.snrMean?.toFloat(),
                    snrDb = edge.snrDb,
                )
                // For stored count 4, snrCount 2 and an edge without SNR, the new count is 5,
                // snrCount stays 2 and snrUpdatedMs keeps its old value. lastSeenMs takes the
                // maximum, so an older observation never moves it backwards.
                db.neighborEdgeQueries.upsert(
                    networkId = networkId,
                    fromHex = fromHex,
                    toHex = toHex,
                    lastSeenMs = maxOf(existing?.lastSeenMs ?: timestampMs, timestampMs),
                    observationCount = (existing?.observationCount ?: 0L) + 1L,
                    snrMean = folded?.toDouble(),
                    snrCount = (existing?.snrCount ?: 0L) + if (edge.snrDb != null) 1L else 0L,
                    snrUpdatedMs = if (edge.snrDb != null) timestampMs else existing?.snrUpdatedMs,
                )
            }
        }
    }

    /**
     * All stored edges of the network, mapped to domain edges.
     */
    override fun observeNeighborEdges(networkId: String): Flow<List<NeighborEdge>> =
        db.neighborEdgeQueries
            .selectForNetwork(networkId)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .let(::NeighborEdgesFlow)
            .distinctUntilChanged()

    override suspend fun updateOutboundPath(
        contactId: String,
        networkId: String,
        path: List<String>,
        hashMode: Int,
    ) {
        // Unlike the merge in upsertPresenceInTransaction, this always overwrites. An empty path
        // stores "" together with the given mode.
        db.contactNetworkPresenceQueries.updateOutboundPath(
            outboundPath = path.joinToString(","),
            outboundPathHashMode = hashMode.toLong(),
            contactId = contactId,
            networkId = networkId,
        )
    }

    override suspend fun updateInboundPath(
        contactId: String,
        networkId: String,
        path: List<String>,
        updatedMs: Long,
    ) {
        // The inbound path is written together with its timestamp, as a comma-joined string.
        db.contactNetworkPresenceQueries.updateInboundPath(
            inboundPath = path.joinToString(","),
            inboundPathUpdatedMs = updatedMs,
            contactId = contactId,
            networkId = networkId,
        )
    }

    override suspend fun updatePosition(contactId: String, position: GeoPosition, timestampMs: Long) {
        // Position and its timestamp are set together, bypassing the merge rules of upsert.
        db.contactQueries.updatePosition(
            positionLat = position.latitude,
            positionLon = position.longitude,
            positionUpdatedMs = timestampMs,
            id = contactId,
        )
    }

    override suspend fun clearPosition(contactId: String) {
        // Null out the cached position columns; the contact row itself
        // stays.
        db.contactQueries.clearPosition(contactId)
    }

    override suspend fun deleteById(contactId: String) = db.transaction {
        // The row and its children go in one transaction, so no child survives the row it belonged
        // to.
        db.contactQueries.delete(contactId)
        OrphanSweeper.deleteContactChildren(db, contactId)
    }

    override suspend fun deletePresenceForNode(nodeId: String) {
        // Removes presence rows by node id and leaves the contact rows in place.
        db.contactNetworkPresenceQueries.deleteForNode(nodeId)
    }

    override suspend fun removePresence(contactId: String, networkId: String): Boolean {
        // Drop the presence pair, then drop the contact row and its
        // children too when this was its last presence. Returns whether
        // the contact was dropped.
        var dropped = false
        db.transaction {
            // The presence is deleted before counting, so remaining reflects the other networks
            // only.
            db.contactNetworkPresenceQueries.deleteForContactAndNetwork(contactId, networkId)
            val remaining = db.contactNetworkPresenceQueries.countForContact(contactId).executeAsOne()
            if (remaining == 0L) {
                db.contactQueries.delete(contactId)
                OrphanSweeper.deleteContactChildren(db, contactId)
                dropped = true
            }
        }
        return dropped
    }

    override suspend fun clearDmRouteForNode(nodeId: String) {
        // Clears stored DM routes that use this node.
        db.contactQueries.clearDmRouteForNode(nodeId)
    }

    override suspend fun countStaleContacts(cutoffMs: Long): Int =
        db.contactQueries.countStale(cutoffMs).executeAsOne().toInt()

    override suspend fun deleteStaleContacts(cutoffMs: Long) = db.transaction {
        db.contactQueries.deleteStale(cutoffMs)
        // Sweep orphaned child rows in the same transaction so a reader
        // never sees a half-pruned state.
        OrphanSweeper.sweepContactOrphans(db)
        // Neighbor edges older than the same cutoff go too.
        db.neighborEdgeQueries.deleteOlderThan(cutoffMs)
    }

    /**
     * Returns every contact whose presence on this network was removed. This includes contacts
     * that survive because they still have presences on other networks. With preserveFavorites,
     * favorited contacts keep their presence and are not returned.
     */
    override suspend fun removeContactsForNetwork(networkId: String, preserveFavorites: Boolean): List<Contact> {
        val removed = mutableListOf<Contact>()
        db.transaction {
            val presences = db.contactNetworkPresenceQueries.selectForNetwork(networkId).executeAsList()
            for (presence in presences) {
                // A presence whose contact row is missing is skipped and left in place.
                val contactRow = db.contactQueries.selectById(presence.contactId).executeAsOneOrNull() ?: continue
                if (preserveFavorites && contactRow.isFavorite != 0L) continue
                removed += contactRow.toContact()
                db.contactNetworkPresenceQueries.deleteForContactAndNetwork(presence.contactId, networkId)
                // Drop the parent contact only when no other presence
                // pair still references it (`removePresence` contract).
                val remaining = db.contactNetworkPresenceQueries.countForContact(presence.contactId)
                    .executeAsOne()
                if (remaining == 0L) {
                    db.contactQueries.delete(presence.contactId)
                    // Same child-row cleanup as `deleteById`.
                    OrphanSweeper.deleteContactChildren(db, presence.contactId)
                }
            }
        }
        return removed
    }

    override suspend fun renameContactReferences(oldId: String, newId: String) {
        // The public entry point for renaming. It wraps the in-transaction helper, which callers
        // outside this class cannot use without a transaction.
        db.transaction { renameContactReferencesInTxn(oldId, newId) }
    }

    /**
     * Worked values: DIRECT_CONTACT_WINDOW_MS is 604_800_000 ms (seven days), and
     * CH_UTIL_WINDOW_MS is 3_600_000 ms (one hour).
     */
    private companion object {
        // Entries kept in the recent-hops and recent-SNR rings.
        private const val RECENT_HISTORY_LENGTH = 7

        // How far back a presence counts towards observeDirectContactIds.
        private const val DIRECT_CONTACT_WINDOW_MS = 7 * 24 * 60 * 60 * 1000L

        // Channel-utilization entries older than this are pruned.
        private const val CH_UTIL_WINDOW_MS = 60 * 60 * 1000L

        // Upper bound on stored channel-utilization entries.
        private const val CH_UTIL_MAX_ENTRIES = 200

        // Skip the contact UPDATE in `updateLastSeen` when the incoming
        // timestamp is within this window of the stored value.
        private const val CONTACT_LAST_SEEN_UPDATE_THRESHOLD_MS = 30_000L
    }
}
