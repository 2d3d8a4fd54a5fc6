/*
 * Turns stored activity rows into domain ActivityRecord values and decodes their JSON columns with
 * kotlinx Json. A blank or malformed column becomes null or an empty list instead of throwing.
 * toActivityRecordOrNull is the entry point the traceroute collector uses, and it relies on
 * decodeReturnPaths and decodeRelays. decodeTelemetryPayload and routeSequence are standalone
 * helpers for payload and route strings.
 */
package chat.ramble.persistence

import chat.ramble.db.ActivityEntity
import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.TraceReturnPath
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.PacketBucket
import chat.ramble.domain.model.PacketDayCount
import chat.ramble.domain.model.PacketTally
import chat.ramble.domain.model.packetHistoryStartMs
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString

internal fun decodeTelemetryPayload(json: String?): ActivityPayload.Telemetry? {
    if (json.isNullOrEmpty()) return null
    return try {
        // The safe cast returns null for any payload that decodes to a subtype other than
        // Telemetry, rather than failing.
        Json.decodeFromString<ActivityPayload>(json) as? ActivityPayload.Telemetry
    } catch (e: Exception) {
        null
    }
}

/**
 * Any exception while building the record turns the whole row into null, so callers can drop it
 * with mapNotNull.
 */
internal fun ActivityEntity.toActivityRecordOrNull(): ActivityRecord? = try {
    // An unrecognised packetType falls back to NODE_INFO instead of discarding the row, and the
    // flag columns count as true for any nonzero value.
    ActivityRecord(
        id = id,
        nodeId = nodeId,
        channelId = channelId,
        fromContactId = fromContactId,
        packetType = try { ActivityType.valueOf(packetType) } catch (e: Exception) { ActivityType.NODE_INFO },
        timestampMs = timestampMs,
        routeData = routeData,
        routeBackData = routeBackData,
        routeBackPaths = decodeReturnPaths(routeBackPathsJson),
        hopStart = hopStart?.toInt(),
        hopLimit = hopLimit?.toInt(),
        rxSnr = rxSnr?.toFloat(),
        targetSnr = targetSnr?.toFloat(),
        roundTripMs = roundTripMs,
        relayNodeId = relayNodeId,
        relays = decodeRelays(relaysJson),
        payloadJson = payloadJson,
        isOutgoing = isOutgoing != 0L,
        isDirectedToUser = isDirectedToUser != 0L,
    )
} catch (e: Exception) {
    null
}

/**
 * Malformed relay JSON yields an empty list, so one bad column never discards the record.
 */
private fun decodeRelays(json: String?): List<RelayInfo> {
    if (json.isNullOrEmpty()) return emptyList()
    return try {
        Json.decodeFromString<List<RelayInfo>>(json)
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Return paths decode the same way: null, empty or unparsable JSON gives an empty list.
 */
private fun decodeReturnPaths(json: String?): List<TraceReturnPath> {
    if (json.isNullOrEmpty()) return emptyList()
    return try {
        Json.decodeFromString<List<TraceReturnPath>>(json)
    } catch (e: Exception) {
        emptyList()
    }
}

// Splits a comma-separated route into its node ids, dropping anything after ':' in each entry.
internal fun routeSequence(encoded: String?): List<String> =
    encoded?.split(",")
        ?.filter { it.isNotEmpty() }
        ?.map { it.substringBefore(":") }
        ?: emptyList()

/*
 * Persists activity records through the generated SQLDelight queries and exposes them as flows
 * that re-query when tables change, convert rows to domain models on Dispatchers.Default and drop
 * results equal to the previous one. Every row write goes through insertOne, which also records
 * channel sightings. Relay-merging inserts fold a repeat of a known id into the stored row instead
 * of adding a second row. Inbound inserts and suppressed inbound duplicates update an hourly
 * per-node count table in the same transaction as the writes. Tally flushes update a daily
 * per-contact table whose age prune is gated by lastPacketTrimCutoffMs.
 */
class SqlDelightActivityRepository(private val db: RambleDatabase) : ActivityRepository {

    /** Cutoff of the last daily packet-count age prune; the prune only runs again once it moves. */
    @Volatile private var lastPacketTrimCutoffMs: Long = Long.MIN_VALUE

    /**
     * Unlike the other streams this one is not passed through debounceAfterFirst;
     * distinctUntilChanged still drops a result equal to the previous list.
     */
    override fun observeForNode(nodeId: String): Flow<List<ActivityRecord>> =
        db.activityQueries.selectForNode(nodeId).asFlow().mapToList(Dispatchers.Default)
            .let(::ObserveForNodeFlow)
            .distinctUntilChanged()

    /**
     * includeNodeScoped is bound as 1 or 0 because the query takes an integer flag rather than a
     * boolean.
     */
    override fun observeForChannel(channelId: String, nodeId: String, includeNodeScoped: Boolean): Flow<List<ActivityRecord>> =
        db.activityQueries.selectForChannel(channelId, if (includeNodeScoped) 1L else 0L, nodeId).asFlow()
            .debounceAfterFirst(500)
            .mapToList(Dispatchers.Default)
            .let(::ObserveForChannelFlow)
            .distinctUntilChanged()

    /**
     * The same bucketMs is bound into the query and passed to toPacketBuckets, so row grouping and
     * conversion use one bucket width.
     */
    override fun observePacketCountBuckets(
        networkId: String,
        bucketMs: Long,
        sinceMs: Long,
    ): Flow<List<PacketBucket>> =
        db.activityQueries
            .packetCountBuckets(bucketMs, networkId, sinceMs)
            .asFlow()
            .debounceAfterFirst(500)
            .mapToList(Dispatchers.Default)
            .let { buckets -> ObservePacketCountBucketsFlow(buckets, bucketMs) }
            .distinctUntilChanged()

    /**
     * Reads the hourly count table that countInbound maintains, so the stream does not scan
     * activity rows.
     */
    override fun observeHourlyPacketCounts(networkId: String, sinceMs: Long): Flow<List<PacketBucket>> =
        db.packetCountHourlyQueries.selectForNetwork(networkId, sinceMs).asFlow()
            .debounceAfterFirst(500)
            .mapToList(Dispatchers.Default)
            .let(::ObserveHourlyPacketCountsFlow)
            .distinctUntilChanged()

    /**
     * Reads the same hourly table as the packet counts, through the query that covers the values
     * countDuplicates adds.
     */
    override fun observeHourlyDuplicateCounts(networkId: String, sinceMs: Long): Flow<List<PacketBucket>> =
        db.packetCountHourlyQueries.selectDuplicatesForNetwork(networkId, sinceMs).asFlow()
            .debounceAfterFirst(500)
            .mapToList(Dispatchers.Default)
            .let(::ObserveHourlyDuplicateCountsFlow)
            .distinctUntilChanged()

    /**
     * The row's timestamp is emitted as a nullable Long, so an empty network can surface as null
     * rather than a number.
     */
    override fun observeLastPacketForNetwork(networkId: String): Flow<Long?> =
        db.activityQueries.lastPacketForNetwork(networkId).asFlow()
            .debounceAfterFirst(500)
            .mapToOne(Dispatchers.Default)
            .let { rows -> flow { rows.collect(ObserveLastPacketCollector(this)) } }
            .distinctUntilChanged()

    /**
     * limit is widened to Long because SQLDelight binds integer parameters as Long.
     */
    override fun observeRecentForContact(contactId: String, limit: Int): Flow<List<ActivityRecord>> =
        db.activityQueries.selectRecentForContact(contactId, limit.toLong()).asFlow()
            .debounceAfterFirst(500)
            .mapToList(Dispatchers.Default)
            .let(::ObserveRecentForContactFlow)
            .distinctUntilChanged()

    override fun observeRecentTraceroutesForContact(contactId: String, limit: Int): Flow<List<ActivityRecord>> =
        db.activityQueries.selectRecentTraceroutesForContact(contactId, limit.toLong()).asFlow()
            .debounceAfterFirst(500)
            .mapToList(Dispatchers.Default)
            .let(::ObserveRecentTraceroutesForContactFlow)
            .distinctUntilChanged()

    override fun observeRecentTraceroutesForNetwork(networkId: String, limit: Int): Flow<List<ActivityRecord>> =
        db.activityQueries.selectRecentTraceroutesForNetwork(networkId, limit.toLong()).asFlow()
            .debounceAfterFirst(500)
            .mapToList(Dispatchers.Default)
            .let(::RecentTraceroutesFlow)
            .distinctUntilChanged()

    /**
     * Returns null both when no row has this id and when toActivityRecordOrNull cannot convert the
     * stored row.
     */
    override suspend fun getById(id: String): ActivityRecord? =
        db.activityQueries.selectById(id).executeAsOneOrNull()?.toActivityRecordOrNull()

    override suspend fun insert(record: ActivityRecord) = insertOne(record)

    /**
     * Zero records does nothing and one record is written directly. Larger batches run in one
     * transaction, so they commit once and a failure part-way stores none of them.
     */
    override suspend fun insertAll(records: List<ActivityRecord>) {
        when (records.size) {
            0 -> Unit
            1 -> insertOne(records[0])
            else -> db.activityQueries.transaction {
                for (r in records) insertOne(r)
            }
        }
    }

    /**
     * True only when the record became a new row; a merge into an existing row returns false even
     * if it added relays.
     */
    override suspend fun insertOrMergeRelay(record: ActivityRecord): Boolean =
        insertOrMergeRelayAll(listOf(record)).isNotEmpty()

    /**
     * Each record either becomes a new row or is merged into the row with the same id. The
     * returned list holds only newly inserted records, outgoing ones included. Because every
     * lookup runs inside one transaction, a second record whose id was inserted earlier in the
     * same batch is merged, not inserted twice.
     */
    override suspend fun insertOrMergeRelayAll(records: List<ActivityRecord>): List<ActivityRecord> {
        if (records.isEmpty()) return emptyList()
        val inserted = mutableListOf<ActivityRecord>()
        val duplicates = mutableListOf<ActivityRecord>()
        db.activityQueries.transaction {
            for (record in records) {
                val existing = db.activityQueries.selectById(record.id).executeAsOneOrNull()?.toActivityRecordOrNull()
                if (existing == null) {
                    insertOne(record)
                    inserted.add(record)
                } else {
                    // Relays match by hexId: existing [A, B] and incoming [B, C] give newRelays
                    // [C], and the stored list becomes [A, B, C] with the earlier order kept.
                    val newRelays = record.relays.filter { nr -> existing.relays.none { it.hexId == nr.hexId } }
                    // Skipping the update when nothing is new avoids rewriting the relay JSON on
                    // every repeat.
                    if (newRelays.isNotEmpty()) {
                        db.activityQueries.updateRelays(Json.encodeToString(existing.relays + newRelays), record.id)
                    }
                    mergeTraceReturnPath(existing, record)
                    // Only inbound repeats count as duplicates; an outgoing record matching an
                    // existing id is merged but not tallied.
                    if (!record.isOutgoing) duplicates.add(record)
                }
            }
            // One batched +N per (node, hour) for the new packets only (dup merges never call insertOne).
            countInbound(inserted)
            // Both counters run inside the transaction, so the cache changes commit or roll back
            // together with the rows they describe.
            countDuplicates(duplicates)
        }
        return inserted
    }

    /** Bumps the (nodeId, hour) packet-count cache for each inbound (non-outgoing) insert, grouped so a
     *  batch costs one UPSERT per distinct (node, hour) rather than one per record. */
    private fun countInbound(inserted: List<ActivityRecord>) {
        val q = db.packetCountHourlyQueries
        val hourMs = 3_600_000L
        // Outgoing records are filtered out here, so callers can pass the whole inserted list.
        // Timestamps floor to the hour start: 7,300,000 / 3,600,000 = 2, and 2 × 3,600,000 =
        // 7,200,000.
        for ((key, count) in InboundHourGrouping(inserted.filter { !it.isOutgoing }, hourMs)
            .eachCount()) {
            val (nodeId, hourStartMs) = key
            // ensureForNode always runs before addForNode for a key, the same ensure-then-add
            // pairing used for duplicates and daily tallies.
            q.ensureForNode(hourStartMs, nodeId)
            q.addForNode(count.toLong(), hourStartMs, nodeId)
        }
        // Self-maintaining retention ceiling: hourly counts older than 25 hours are dropped.
        q.trimByAge(currentTimeMs() - 90_000_000L)
    }

    /**
     * Bumps the (nodeId, hour) duplicate cache for each suppressed inbound duplicate.
     * Grouped like [countInbound] so a burst costs one UPSERT per distinct (node, hour).
     */
    private fun countDuplicates(duplicates: List<ActivityRecord>) {
        // Returns before any query when the batch had no duplicates; unlike countInbound, no age
        // trim runs here.
        if (duplicates.isEmpty()) return
        val q = db.packetCountHourlyQueries
        val hourMs = 3_600_000L
        // Keys match countInbound's (node, hour-start) pairs. No isOutgoing filter is applied
        // because the caller only passes inbound repeats.
        for ((key, count) in DuplicateHourGrouping(duplicates, hourMs)
            .eachCount()) {
            val (nodeId, hourStartMs) = key
            q.ensureForNode(hourStartMs, nodeId)
            q.addDuplicatesForNode(count.toLong(), hourStartMs, nodeId)
        }
    }

    /**
     * For an incoming traceroute that matches an existing record, accumulate a differing
     * return-path variant onto that record. Only TRACEROUTEs carry return variants; the differing path is
     * `record.routeBackData`, its SNR `record.rxSnr`.
     */
    private fun mergeTraceReturnPath(existing: ActivityRecord, record: ActivityRecord) {
        if (record.packetType != ActivityType.TRACEROUTE) return
        val newRoute = routeSequence(record.routeBackData)
        if (newRoute.isEmpty()) return                     // no return path recorded
        // The known routes are the existing record's primary return route plus every stored
        // variant, so the new route is checked against all of them.
        val known = buildList {
            add(routeSequence(existing.routeBackData))    // previously-recorded effective return
            for (path in existing.routeBackPaths) add(routeSequence(path.route))
        }
        // Routes are compared as routeSequence results, not raw strings, so two routeBackData
        // strings that yield the same sequence count as one variant.
        if (known.any { it == newRoute }) return          // already have this return variant
        // The new variant is appended with its own rxSnr. existing.routeBackData is left as it
        // was, so the first recorded return stays the primary one.
        val merged = existing.routeBackPaths + TraceReturnPath(record.routeBackData, record.rxSnr)
        db.activityQueries.updateRouteBackPaths(Json.encodeToString(merged), record.id)
    }

    /**
     * Writes one row without opening a transaction; callers that write several rows wrap the calls
     * themselves.
     */
    private fun insertOne(record: ActivityRecord) {
        // Track who's been heard on this channel (inbound channel packets).
        if (!record.isOutgoing) {
            // A sighting is recorded only for inbound records that name a sender. Outgoing records
            // and records without fromContactId skip it.
            record.fromContactId?.let { markHeardOnChannel(db, record.channelId, it, record.timestampMs) }
        }
        // Float SNRs widen to Double, Int hop values to Long and booleans to 1 or 0 to fit SQLite
        // columns. Empty relay and return-path lists are stored as null, not as an empty JSON
        // array.
        db.activityQueries.insert(
            id = record.id,
            nodeId = record.nodeId,
            channelId = record.channelId,
            fromContactId = record.fromContactId,
            packetType = record.packetType.name,
            timestampMs = record.timestampMs,
            routeData = record.routeData,
            routeBackData = record.routeBackData,
            hopStart = record.hopStart?.toLong(),
            hopLimit = record.hopLimit?.toLong(),
            rxSnr = record.rxSnr?.toDouble(),
            targetSnr = record.targetSnr?.toDouble(),
            roundTripMs = record.roundTripMs,
            relayNodeId = record.relayNodeId,
            payloadJson = record.payloadJson,
            relaysJson = record.relays.takeIf { it.isNotEmpty() }?.let { Json.encodeToString(it) },
            isOutgoing = if (record.isOutgoing) 1L else 0L,
            isDirectedToUser = if (record.isDirectedToUser) 1L else 0L,
            routeBackPathsJson = record.routeBackPaths.takeIf { it.isNotEmpty() }?.let { Json.encodeToString(it) },
        )
    }

    override suspend fun updateRoundTrip(id: String, roundTripMs: Long) {
        db.activityQueries.updateRoundTrip(roundTripMs, id)
    }

    override suspend fun updateTraceData(
        id: String,
        routeData: String?,
        routeBackData: String?,
        rxSnr: Float?,
        targetSnr: Float?,
        roundTripMs: Long?
    ) {
        // Arguments follow the generated query's parameter order, which puts the id last.
        db.activityQueries.updateTraceData(
            routeData, routeBackData,
            rxSnr?.toDouble(), targetSnr?.toDouble(),
            roundTripMs, id
        )
    }

    override suspend fun trimForNode(nodeId: String) {
        // One transaction: trimForNode also prunes traceroutes older than 30 days — keep that a single
        // SQLite commit, not two.
        db.activityQueries.transaction {
            // trimForNode runs first. The traceroute trim then removes rows older than now minus
            // 2,592,000,000 ms, which is 30 × 86,400,000.
            db.activityQueries.trimForNode(nodeId)
            // Bounds traceroutes independently of the per-node packet cap (30 days).
            db.activityQueries.trimTraceroutesForNode(nodeId, currentTimeMs() - 2_592_000_000L)
        }
    }

    override suspend fun deleteForNode(nodeId: String) {
        db.activityQueries.deleteByNode(nodeId)
    }

    override suspend fun deleteForContact(contactId: String, types: Set<ActivityType>) {
        // One SQLite transaction (a single commit) rather than one auto-commit per deleted type.
        if (types.isEmpty()) return
        db.activityQueries.transaction {
            // One delete per type name; an empty set has already returned before any transaction
            // is opened.
            types.forEach { db.activityQueries.deleteByContactAndType(contactId, it.name) }
        }
    }

    override suspend fun deleteTelemetryForContact(contactId: String, deviceMetrics: Boolean, environment: Boolean) {
        // With neither group selected nothing can match, so the database is never touched.
        if (!deviceMetrics && !environment) return
        // Full selection: device metrics AND environment covers every TELEMETRY packet, so use the
        // dedicated delete (no per-row decode). Otherwise delete only the packets whose payload reports
        // exactly the selected metric group — decode in Kotlin, delete by id in one transaction.
        if (deviceMetrics && environment) {
            // The literal matches the name that insertOne stores through packetType.name.
            db.activityQueries.deleteByContactAndType(contactId, "TELEMETRY")
            return
        }
        // Payloads that fail to decode are kept. With deviceMetrics only, a payload with
        // batteryLevel 80 and no environment fields is deleted. One that also has a temperature is
        // kept because it reports both groups.
        val toDelete = db.activityQueries.selectTelemetryPayloadsForContact(contactId).executeAsList().filter { p ->
            val t = decodeTelemetryPayload(p.payloadJson) ?: return@filter false
            val hasDevice = t.batteryLevel != null || t.voltage != null || t.channelUtilization != null
            val hasEnv = t.temperature != null || t.relativeHumidity != null ||
                t.barometricPressure != null || t.iaq != null
            if (deviceMetrics) hasDevice && !hasEnv else hasEnv && !hasDevice
        }.map { it.id }
        if (toDelete.isEmpty()) return
        // Chunked: the id set can be large, so keep each IN list under the per-statement bind limit.
        db.activityQueries.transaction { toDelete.chunked(DELETE_ID_CHUNK).forEach { db.activityQueries.deleteByIds(it) } }
    }

    override suspend fun addPacketTallies(tallies: List<PacketTally>) {
        if (tallies.isEmpty()) return
        val q = db.packetCountDailyQueries
        // The age prune runs only when the history cutoff has moved, not on every flush.
        val nowMs = currentTimeMs()
        val cutoff = packetHistoryStartMs(nowMs)
        // lastPacketTrimCutoffMs starts at Long.MIN_VALUE, so the first flush always prunes.
        val pruneDue = cutoff != lastPacketTrimCutoffMs
        // One transaction per flush, not per tally: each UPSERT would otherwise commit separately.
        q.transaction {
            // Each tally adds exactly one: three tallies with the same contact, day and category
            // become a single add of 3.
            for ((key, delta) in PacketTallyGrouping(tallies).eachCount()) {
                val (contactId, dayStartMs, category) = key
                q.ensure(contactId, dayStartMs, category.name)
                q.add(delta.toLong(), contactId, dayStartMs, category.name)
            }
            if (pruneDue) q.trimByAge(cutoff)
        }
        // The field is set only after the transaction returns, so if the transaction throws, the
        // prune is tried again on the next flush.
        if (pruneDue) lastPacketTrimCutoffMs = cutoff
    }

    /**
     * Reads the daily table filled by addPacketTallies, so it reflects tallies rather than stored
     * activity rows.
     */
    override fun observePacketDaysForContact(contactId: String, sinceMs: Long): Flow<List<PacketDayCount>> =
        db.packetCountDailyQueries.selectForContact(contactId, sinceMs).asFlow()
            .debounceAfterFirst(500)
            .mapToList(Dispatchers.Default)
            .let(::ObservePacketDaysForContactFlow)
            .distinctUntilChanged()

    private companion object {
        /** Max ids per batched delete. */
        const val DELETE_ID_CHUNK = 500
    }
}
