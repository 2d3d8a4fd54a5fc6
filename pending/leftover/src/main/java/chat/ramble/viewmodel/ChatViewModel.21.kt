/*
 * Turns a stream of activity records into chat-timeline items. Traceroutes and pings become their
 * own rows. Outbound records and directed inbound node info or position packets become flat lists,
 * and the other inbound records are grouped into buckets by time. processNewActivityRecords is the
 * single entry point: it drops seen IDs, sorts by timestamp, splits records into these groups,
 * updates each group's mutable list and publishes a copy through the matching state flow. All
 * lists and pending maps persist across calls, so each call builds on the state the previous one
 * left.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.TracerouteStatus
import chat.ramble.domain.model.displayRouteHops
import chat.ramble.domain.model.isDiscoveredPathRecord
import chat.ramble.domain.model.isPathDiscoveryRecord
import chat.ramble.domain.model.isPathResetRecord
import chat.ramble.domain.model.isPreSendTracePlaceholder
import chat.ramble.domain.model.parseRouteHops
import chat.ramble.domain.model.tracerouteStatusOf
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The repository is used here only to persist round-trip times, from coroutines launched in
 * viewModelScope, so the processing loop never waits on storage.
 */
class ChatViewModel(
    private val activityRepository: ActivityRepository,
) : BaseViewModel() {

    /**
     * Time-ordered activity buckets. Only the last one can be open: it is open while openRecords
     * is non-null, and a closed bucket holds closedRecords and a cached summary instead.
     */
    private val mutableBuckets: MutableList<InternalBucket> = mutableListOf()
    /**
     * Contacts keyed by ID, read to look up a sender's protocol and to build bucket summaries. A
     * missing contact just yields a null protocol.
     */
    private val _contactByIdSnapshot = MutableStateFlow<Map<String, Contact>>(emptyMap())
    /**
     * Activity record IDs already handled by [processNewActivityRecords], so
     * records repeated across emissions are not processed twice.
     */
    private val processedRecordIds = LinkedHashSet<String>()
    /**
     * Traceroute rows in insertion order, capped at 100 by dropping the oldest. A row is replaced
     * in place by a copy when a placeholder or reply matches it.
     */
    private val mutableTracerouteItems: MutableList<ChatItem.Traceroute> = mutableListOf()
    /**
     * Always set to a toList copy, so collectors never hold the working list while it is modified.
     */
    private val _tracerouteItems = MutableStateFlow<List<ChatItem.Traceroute>>(emptyList())
    /**
     * Maps contact IDs to the item ID of an outstanding traceroute.
     * Cleared when a reply arrives.
     */
    private val pendingOutboundByContact = mutableMapOf<String, String>()
    /**
     * Ping rows, capped at 100 and published the same way as traceroutes.
     */
    private val mutablePingItems: MutableList<ChatItem.Ping> = mutableListOf()
    private val _pingItems = MutableStateFlow<List<ChatItem.Ping>>(emptyList())
    /**
     * Maps contact IDs to the item ID of an outstanding ping.
     * Cleared when a reply arrives, enabling round-trip latency measurement.
     */
    private val pendingPingsByContact = mutableMapOf<String, String>()
    private val mutableOutboundActivityItems: MutableList<ChatItem.OutboundActivity> = mutableListOf()
    /** Flat list of outbound activity records other than traceroutes and pings. */
    private val _outboundActivityItems = MutableStateFlow<List<ChatItem.OutboundActivity>>(emptyList())
    private val mutableInboundDirectedItems: MutableList<ChatItem.InboundDirectedActivity> = mutableListOf()
    /** Flat list of inbound directed activity records (NODE_INFO, POSITION). */
    private val _inboundDirectedItems = MutableStateFlow<List<ChatItem.InboundDirectedActivity>>(emptyList())
    /**
     * Processes a list of new activity records: buckets non-traceroute, non-ping
     * records by time proximity, tracks traceroutes and pings separately.
     */
    fun processNewActivityRecords(allRecords: List<ActivityRecord>) {
        // Sorting oldest first means bucketing and reply matching see records in time order even
        // if the caller's list is unordered.
        val newRecords = allRecords
            .filter { it.id !in processedRecordIds }
            .sortedBy { it.timestampMs }
        // With nothing new, only existing traceroute rows can change, so the traceroute flow is
        // the only one republished, and only when reconciliation reports a change.
        if (newRecords.isEmpty()) {
            if (reconcileTraceroutes(allRecords)) {
                _tracerouteItems.value = mutableTracerouteItems.toList()
            }
            return
        }
        // IDs are marked before filtering, so records with a zero or negative timestamp are also
        // marked and skipped on later calls, even though they produce no item.
        newRecords.forEach { processedRecordIds.add(it.id) }
        // Prevent unbounded growth; the oldest IDs are dropped first.
        while (processedRecordIds.size > 1_000) {
            // LinkedHashSet keeps insertion order, so first() is the earliest-added ID. A record
            // whose ID was evicted counts as new if it appears again.
            processedRecordIds.remove(processedRecordIds.first())
        }
        // Read once, so every record in this call sees the same contact map.
        val contactById = _contactByIdSnapshot.value

        // Only records with a known timestamp are turned into chat items or bucketed.
        val withTimestamp = newRecords.filter { it.timestampMs > 0L }
        // Only outbound traceroutes or directed inbound traceroutes create chat items.
        val tracerouteRecords = withTimestamp.filter {
            // An inbound traceroute not addressed to the user matches no filter here or below,
            // because the bucket filter also excludes TRACEROUTE.
            it.packetType == ActivityType.TRACEROUTE && (it.isOutgoing || it.isDirectedToUser())
        }
        // Pings in either direction are kept, with no directed-to-user check.
        val pingRecords = withTimestamp.filter { it.packetType == ActivityType.PING }
        val outboundActivityRecords = withTimestamp.filter {
            it.isOutgoing &&
                it.packetType != ActivityType.TRACEROUTE &&
                it.packetType != ActivityType.PING
        }
        // Directly-addressed inbound node info and position packets get their own items
        // instead of being bucketed.
        val directedInboundRecords = withTimestamp.filter {
            !it.isOutgoing &&
                it.isDirectedToUser() &&
                (it.packetType == ActivityType.NODE_INFO || it.packetType == ActivityType.POSITION)
        }
        // A hash set lets the bucket filter below exclude directed inbound records with a
        // constant-time lookup per record.
        val directedInboundIds = directedInboundRecords.map { it.id }.toHashSet()
        // Example: an inbound POSITION not addressed to the user lands here, while one addressed
        // to the user goes to the directed list instead.
        val bucketableRecords = withTimestamp.filter {
            it.packetType != ActivityType.TRACEROUTE &&
                it.packetType != ActivityType.PING &&
                !it.isOutgoing &&
                it.id !in directedInboundIds
        }

        // Handle traceroutes separately (interspersed placement, not bucketed).
        // The open bucket is closed first when any traceroute is newer than its last record.
        if (tracerouteRecords.isNotEmpty()) {
            val openBucket = mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null }
            // Example: if the open bucket's last record is at 1000 ms, a traceroute at 1500 ms
            // closes it. A traceroute at 900 ms leaves it open, so later inbound records can still
            // join it.
            if (openBucket != null && tracerouteRecords.any { it.timestampMs > openBucket.lastTimestampMs }) {
                closeOpenBucket()
            }
        }
        for (record in tracerouteRecords) {
            // Path reset outcome: add an item with an empty displayed path and keep pending state.
            if (record.isPathResetRecord()) {
                // No pending entry is removed here, so a later reply from the same contact can
                // still match its pending row.
                mutableTracerouteItems.add(
                    ChatItem.Traceroute(
                        recordId = record.id,
                        timestampMs = record.timestampMs,
                        fromContactId = record.fromContactId,
                        toContactId = record.fromContactId,
                        forwardHops = emptyList(),
                        status = TracerouteStatus.RECEIVED,
                        asPathReset = true,
                        localLabel = nodeLabelOf(record.nodeId),
                    )
                )
                continue
            }
            // Display hops and route-back hops are computed once and used whether the record
            // updates a pending row or becomes a new one.
            val hops = record.displayRouteHops()
            val routeBackHops = parseRouteHops(record.routeBackData)
            val isDiscoveredRoute = record.isDiscoveredPathRecord()
            // Only pair an incoming record with a pending row when it is not itself a discovery.
            val pendingId = if (isDiscoveredRoute) null else record.fromContactId?.let { pendingOutboundByContact[it] }
            // A match needs both a pending entry for the sender and a row still carrying that ID.
            // If the row was trimmed from the list, the record falls through and becomes a new
            // row.
            if (pendingId != null) {
                val pendingIndex = mutableTracerouteItems.indexOfFirst { it.id == pendingId }
                // A pre-send trace placeholder only takes over the pending row's record ID.
                // Reply traceroutes update the existing row instead.
                val contact = contactById[record.fromContactId]
                // The contact is absent when the sender is not in the snapshot, so the placeholder
                // check can receive a null protocol.
                if (pendingIndex >= 0 && record.isPreSendTracePlaceholder(contact?.protocol)) {
                    mutableTracerouteItems[pendingIndex] = mutableTracerouteItems[pendingIndex].copy(
                        recordId = record.id,
                    )
                    // The pending entry is re-pointed to the placeholder's record ID and kept, so
                    // the row stays pending for the real reply.
                    pendingOutboundByContact[record.fromContactId!!] = record.id
                    continue
                } else if (pendingIndex >= 0) {
                    // Update existing pending/empty item with reply data
                    val rttMs = currentTimeMs() - mutableTracerouteItems[pendingIndex].timestampMs
                    // Round trip runs from the row's original timestamp to now. For example, a row
                    // stamped 10 000 ms and updated at 12 500 ms gets rttMs 2 500. The local label
                    // is replaced only when the reply's node resolves to a label.
                    mutableTracerouteItems[pendingIndex] = mutableTracerouteItems[pendingIndex].copy(
                        recordId = record.id,
                        fromContactId = record.fromContactId,
                        forwardHops = hops,
                        routeBackHops = routeBackHops,
                        returnPaths = buildReturnPaths(record),
                        hopStart = record.hopStart,
                        hopLimit = record.hopLimit,
                        rxSnr = record.rxSnr,
                        targetSnr = record.targetSnr,
                        rttMs = rttMs,
                        status = TracerouteStatus.RECEIVED,
                        localLabel = nodeLabelOf(record.nodeId)
                            ?: mutableTracerouteItems[pendingIndex].localLabel,
                    )
                    // With the entry gone, a second reply from the same contact creates a new row
                    // instead of overwriting this one.
                    pendingOutboundByContact.remove(record.fromContactId!!)
                    // Persist the round-trip time
                    val rtt = rttMs
                    // The save is fire-and-forget and keyed by the reply record's ID.
                    viewModelScope.launch {
                        activityRepository.updateRoundTrip(record.id, rtt)
                    }
                    continue
                }
            }
            // Outgoing records also carry the contact as toContactId.
            val isOutgoing = record.isOutgoing
            val contact = contactById[record.fromContactId]
            // Status comes from the record, the sender's protocol, the current time and a
            // 90-second window, so a record older than 90 s can start out not pending.
            val initialStatus = record.tracerouteStatusOf(
                contact?.protocol,
                currentTimeMs(),
                90_000L,
            )
            // toContactId is set only for outgoing records; inbound rows leave it null.
            val item = ChatItem.Traceroute(
                recordId = record.id,
                timestampMs = record.timestampMs,
                fromContactId = record.fromContactId,
                toContactId = if (isOutgoing) record.fromContactId else null,
                forwardHops = hops,
                routeBackHops = routeBackHops,
                returnPaths = buildReturnPaths(record),
                hopStart = record.hopStart,
                hopLimit = record.hopLimit,
                rxSnr = record.rxSnr,
                targetSnr = record.targetSnr,
                rttMs = record.roundTripMs,
                status = initialStatus,
                isDiscoveredRoute = isDiscoveredRoute,
                isRouteDiscoveryResult = record.isPathDiscoveryRecord(),
                localLabel = nodeLabelOf(record.nodeId),
            )
            mutableTracerouteItems.add(item)
            // The countdown runs from the record's timestamp, so it ends 90s after the packet was sent.
            if (initialStatus == TracerouteStatus.PENDING) {
                val recordId = record.id
                // Example: a record stamped 20 s ago waits 70 000 ms. The delay is zero or
                // negative once the window has passed.
                val delayMs = 90_000L - (currentTimeMs() - record.timestampMs)
                // Runs in viewModelScope, so the wait is cancelled with the view model. The row is
                // identified by record ID, which stays valid after older rows are trimmed.
                viewModelScope.launch { awaitTracerouteExpiry(delayMs) { recordId } }
            }
        }
        // Reconcile existing traceroute items against all records.
        val updatedTraceroutes = reconcileTraceroutes(allRecords)
        // Prevent unbounded growth of traceroute history.
        while (mutableTracerouteItems.size > 100) mutableTracerouteItems.removeFirst()
        // Emit traceroute updates if we added new items or reconciled existing ones
        if (tracerouteRecords.isNotEmpty() || updatedTraceroutes) {
            // Publishing happens after trimming, so observers never see more than 100 rows.
            _tracerouteItems.value = mutableTracerouteItems.toList()
        }

        // Handle pings separately (interspersed, not bucketed).
        // The open bucket is closed first when any ping is newer than its last record.
        if (pingRecords.isNotEmpty()) {
            val openBucket = mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null }
            if (openBucket != null && pingRecords.any { it.timestampMs > openBucket.lastTimestampMs }) {
                closeOpenBucket()
            }
        }
        for (record in pingRecords) {
            // Check if this is a response to a pending ping
            val pendingId = record.fromContactId?.let { pendingPingsByContact[it] }
            // Ping replies are matched only by sender and pending entry; unlike traceroutes, pings
            // have no discovery or placeholder case.
            if (pendingId != null) {
                val pendingIndex = mutablePingItems.indexOfFirst { it.id == pendingId }
                if (pendingIndex >= 0) {
                    // Update the pending ping with round-trip and response info
                    val rttMs = record.roundTripMs ?: (currentTimeMs() - mutablePingItems[pendingIndex].timestampMs)
                    // The record's own roundTripMs is used when present. Otherwise the time since
                    // the pending row's timestamp is used; for example, a ping pending at 5 000 ms
                    // and answered at 5 800 ms gives 800.
                    mutablePingItems[pendingIndex] = mutablePingItems[pendingIndex].copy(
                        fromContactId = record.fromContactId,
                        rxSnr = record.rxSnr,
                        rttMs = rttMs,
                        status = TracerouteStatus.RECEIVED,
                        localLabel = nodeLabelOf(record.nodeId)
                            ?: mutablePingItems[pendingIndex].localLabel,
                    )
                    // Clearing the entry means any further ping reply from this contact is added
                    // as a new row.
                    pendingPingsByContact.remove(record.fromContactId!!)
                    // Persist the round-trip time
                    viewModelScope.launch {
                        activityRepository.updateRoundTrip(record.id, rttMs)
                    }
                    continue
                }
            }
            // Outgoing records also carry the contact as toContactId.
            val isOutgoing = record.isOutgoing
            // A new ping row takes its round trip from the record, which may be null.
            val item = ChatItem.Ping(
                recordId = record.id,
                timestampMs = record.timestampMs,
                fromContactId = record.fromContactId,
                toContactId = if (isOutgoing) record.fromContactId else null,
                rxSnr = record.rxSnr,
                rttMs = record.roundTripMs,
                localLabel = nodeLabelOf(record.nodeId),
            )
            mutablePingItems.add(item)
        }
        // Prevent unbounded growth.
        while (mutablePingItems.size > 100) mutablePingItems.removeFirst()
        // Trimming always runs, but the flow is republished only when this call had pings.
        if (pingRecords.isNotEmpty()) {
            _pingItems.value = mutablePingItems.toList()
        }

        // Store outbound activity records other than traceroutes and pings.
        // The open bucket is closed first when any of them is newer than its last record.
        if (outboundActivityRecords.isNotEmpty()) {
            val openBucket = mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null }
            if (openBucket != null && outboundActivityRecords.any { it.timestampMs > openBucket.lastTimestampMs }) {
                closeOpenBucket()
            }
        }
        // Each outbound record becomes exactly one item, with its payload as the summary and no
        // grouping.
        for (record in outboundActivityRecords) {
            mutableOutboundActivityItems.add(
                ChatItem.OutboundActivity(
                    id = record.id,
                    timestampMs = record.timestampMs,
                    packetType = record.packetType,
                    summary = record.payload,
                )
            )
        }
        while (mutableOutboundActivityItems.size > 100) mutableOutboundActivityItems.removeFirst()
        if (outboundActivityRecords.isNotEmpty()) {
            _outboundActivityItems.value = mutableOutboundActivityItems.toList()
        }

        // Store directed inbound node info and position packets.
        // The open bucket is closed first when any of them is newer than its last record.
        if (directedInboundRecords.isNotEmpty()) {
            val openBucket = mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null }
            if (openBucket != null && directedInboundRecords.any { it.timestampMs > openBucket.lastTimestampMs }) {
                closeOpenBucket()
            }
        }
        // Each directed inbound record becomes its own item and keeps its sender, unlike the
        // outbound items.
        for (record in directedInboundRecords) {
            mutableInboundDirectedItems.add(
                ChatItem.InboundDirectedActivity(
                    id = record.id,
                    timestampMs = record.timestampMs,
                    fromContactId = record.fromContactId,
                    packetType = record.packetType,
                    summary = record.payload,
                )
            )
        }
        while (mutableInboundDirectedItems.size > 100) mutableInboundDirectedItems.removeFirst()
        if (directedInboundRecords.isNotEmpty()) {
            _inboundDirectedItems.value = mutableInboundDirectedItems.toList()
        }

        // Bucket the remaining inbound records. A new bucket starts when the open one is full,
        // the gap exceeds 30 minutes, or a message falls between the two records.
        val allTimestamps = messageTimestamps()
        // Records arrive in timestamp order, and each one either extends the open bucket or closes
        // it and starts a new one.
        for (record in bucketableRecords) {
            val openBucket = mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null }
            if (openBucket != null) {
                // Message timestamps are gathered once before the loop. A message between the
                // bucket's last record and this one forces a split, so a bucket never spans a
                // message.
                val hasMessage = hasTimestampInRange(allTimestamps, openBucket.lastTimestampMs, record.timestampMs)
                // Example: a new bucket starts when the open one already holds 30 records, or when
                // its last record is at 0 ms and this one is at 1 800 001 ms. A gap of exactly 1
                // 800 000 ms still joins.
                val shouldStartNew = openBucket.openRecords!!.size >= 30 ||
                    record.timestampMs - openBucket.lastTimestampMs > 1_800_000L ||
                    hasMessage
                if (shouldStartNew) {
                    // Closing snapshots the records and computes the summary once. Nulling
                    // openRecords is what marks the bucket closed for the lastOrNull checks.
                    openBucket.closedRecords = openBucket.openRecords!!.toList()
                    openBucket.cachedSummary = buildSummary(openBucket.openRecords!!, contactById)
                    openBucket.openRecords = null
                    mutableBuckets.add(newBucket(record))
                } else {
                    openBucket.openRecords!!.add(record)
                    // lastTimestampMs moves forward with each joined record, so the 30-minute gap
                    // is measured from the latest record, not the first.
                    openBucket.lastTimestampMs = record.timestampMs
                }
            } else {
                // There is no open bucket here, either because none exists yet or because a
                // traceroute, ping or standalone item closed it, so this record starts a fresh
                // one.
                mutableBuckets.add(newBucket(record))
            }
        }
        // Prevent unbounded growth of activity bucket history.
        while (mutableBuckets.size > 200) mutableBuckets.removeFirst()
        // Bucket items are emitted on every call that had new records, even when none of them were
        // bucketed.
        emitActivityItems()
    }
}
