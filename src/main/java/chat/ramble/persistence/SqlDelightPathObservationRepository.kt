/*
 * Stores and reads per-contact records of routing paths, keeping each record's hop list and
 * optional link SNR values as JSON text columns in the SQLDelight database. Reads either stream
 * live lists as Flows on Dispatchers.Default or run once inside suspend calls. Every reader
 * decodes rows on its own and silently drops any row whose path JSON or direction string does not
 * parse. Writes go through record, which applies retention by age and by per-contact count in the
 * same transaction as the insert. trimAllByAge applies the same age cutoff to all contacts.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.PathObservationEntity
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.InboundRoute
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.relay.PathLinkObservation
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.domain.repository.StoredPathObservation
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Per-contact retention cap on the number of path-history rows. */
private const val PATH_HISTORY_MAX_PER_CONTACT = 2000

/**
 * Rolling age window for path-history rows: older samples are skipped on write and
 * trimmed from storage.
 */
const val PATH_HISTORY_RETENTION_DAYS = 30

/**
 * Computed in Long arithmetic: 30 × 86,400,000 = 2,592,000,000 ms, which is larger than
 * Int.MAX_VALUE (2,147,483,647), so Int math would overflow.
 */
private const val PATH_HISTORY_RETENTION_MS =
    PATH_HISTORY_RETENTION_DAYS.toLong() * 24L * 60L * 60L * 1000L

class SqlDelightPathObservationRepository(
    private val db: RambleDatabase,
) : PathObservationRepository {

    /**
     * Rows that fail toObservation are removed, and distinctUntilChanged stops a new emission when
     * a table change leaves the decoded list the same.
     */
    override fun observeForContact(
        contactId: String,
        sinceMs: Long,
        limit: Int,
    ): Flow<List<StoredPathObservation>> =
        db.pathObservationHistoryQueries.selectForContactSince(contactId, sinceMs, limit.toLong())
            .asFlow()
            .debounceAfterFirst(500L)
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.mapNotNull { row -> row.toObservation() } }
            .distinctUntilChanged()

    override fun observeInboundForNetwork(
        networkId: String,
        sinceMs: Long,
        limit: Int,
    ): Flow<List<Pair<String, List<String>>>> =
        db.pathObservationHistoryQueries.selectInboundForNetworkSince(networkId, sinceMs, limit.toLong())
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows ->
                rows.mapNotNull { row ->
                    val hops = runCatching {
                        // Unlike the other readers, empty hop strings are not filtered here, so
                        // the hop list keeps them exactly as stored.
                        Json.decodeFromString<List<String>>(row.pathJson)
                    }.getOrNull() ?: return@mapNotNull null
                    row.contactId to hops
                }
            }
            .distinctUntilChanged()

    /**
     * Blank hops are removed first, and a route is dropped if nothing is left, so every
     * InboundRoute has at least one hop.
     */
    override suspend fun getDistinctInboundRoutesSince(sinceMs: Long): List<InboundRoute> =
        db.pathObservationHistoryQueries.selectDistinctInboundSince(sinceMs)
            .executeAsList()
            .mapNotNull { row ->
                val hops = runCatching { Json.decodeFromString<List<String>>(row.pathJson) }
                    .getOrNull()
                    ?.filter { it.isNotEmpty() }
                    ?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                InboundRoute(
                    contactId = row.contactId,
                    networkId = row.networkId,
                    hops = hops,
                )
            }

    override suspend fun getForNetworksSince(
        networkIds: Collection<String>,
        sinceMs: Long,
    ): List<PathLinkObservation> {
        // An empty network set returns at once without running the query.
        if (networkIds.isEmpty()) return emptyList()
        return db.pathObservationHistoryQueries.selectForNetworksSince(networkIds, sinceMs)
            .executeAsList()
            .mapNotNull { row ->
                val hops = runCatching { Json.decodeFromString<List<String>>(row.pathJson) }
                    .getOrNull()
                    ?.filter { it.isNotEmpty() }
                    ?: return@mapNotNull null
                // A direction string that is not a PathDirection constant drops the whole row
                // rather than guessing a direction.
                val dir = runCatching { PathDirection.valueOf(row.direction) }.getOrNull()
                    ?: return@mapNotNull null
                // An empty-string user id is turned into null, so callers test for null only.
                val txKey = row.hexUserId?.takeIf { it.isNotEmpty() }
                PathLinkObservation(
                    contactId = row.contactId,
                    contactHex = txKey,
                    contactRole = row.role,
                    timestampMs = row.timestampMs,
                    direction = dir,
                    hops = hops,
                    linkSnrDb = row.linkSnrJson?.let {
                        // Bad SNR JSON gives an empty list and does not drop the row, because SNR
                        // is optional next to the hops.
                        runCatching { Json.decodeFromString<List<Float>>(it) }.getOrNull()
                    }.orEmpty(),
                    rxSnrDb = row.rxSnr?.toFloat(),
                )
            }
    }

    override suspend fun record(
        contactId: String,
        direction: PathDirection,
        path: TimestampedPath,
        networkId: String,
        rxSnrDb: Float?,
    ) {
        // Records with no contact are ignored without error.
        if (contactId.isEmpty()) return
        // Blank hop entries are removed before storage, and a path that ends up empty is not
        // recorded.
        val hops = path.hops.filter { it.isNotEmpty() }
        if (hops.isEmpty()) return
        // For example, if now is 3,000,000,000 ms, the cutoff is 3,000,000,000 − 2,592,000,000 =
        // 408,000,000 ms.
        val cutoffMs = currentTimeMs() - PATH_HISTORY_RETENTION_MS
        // Retention: drop samples already older than the rolling window at write time.
        if (path.timestampMs < cutoffMs) return
        // The SNR column is written only if at least one entry is non-null; a list like [null,
        // null] is stored as null.
        val linkSnrJson = path.linkSnrDb.takeIf { l -> l.any { it != null } }
            ?.let { Json.encodeToString(it) }
        // Retention: insert + cap the contact's history by count + age atomically.
        db.pathObservationHistoryQueries.transaction {
            db.pathObservationHistoryQueries.insert(
                id = generateUuid(),
                contactId = contactId,
                timestampMs = path.timestampMs,
                direction = direction.name,
                pathJson = Json.encodeToString(hops),
                linkSnrJson = linkSnrJson,
                networkId = networkId,
                rxSnr = rxSnrDb?.toDouble(),
            )
            // Runs after the insert inside the transaction, so the new row counts toward the
            // 2000-row cap for this contact.
            db.pathObservationHistoryQueries.trimByCount(contactId, PATH_HISTORY_MAX_PER_CONTACT.toLong())
            // Uses the same cutoff as the write-time check, so the new row, already known to be
            // inside the window, is never removed by this step.
            db.pathObservationHistoryQueries.trimByAge(
                contactId,
                cutoffMs,
            )
        }
    }

    override suspend fun deleteForContact(contactId: String) {
        db.pathObservationHistoryQueries.deleteForContact(contactId)
    }

    /**
     * The cutoff is taken from the current time on each call.
     */
    override suspend fun trimAllByAge() {
        db.pathObservationHistoryQueries.trimAllByAge(
            currentTimeMs() - PATH_HISTORY_RETENTION_MS,
        )
    }
}
