/*
 * Builds the relay history screen's state from a window start computed once at construction: the
 * clock minus 24 hours, floored to the hour. Every repository query uses that same start. Relay
 * signal rows, contacts and presence combine into relay series. Radio-quality readings are grouped
 * per node into hourly medians and candles. On Meshtastic, a polling loop re-reads router
 * utilization every minute. Packet, duplicate and delivery buckets are reduced to single figures
 * by helper functions. Every public flow is shared with WhileSubscribed(5_000), so upstream
 * collection stops five seconds after the last collector leaves and starts again on resubscribe.
 *
 * Turns relay telemetry into chart data: utilization reports become per-window box-plot candles,
 * and dated RSSI/SNR readings become at most five signal series. Candles come from grouping by
 * window and reporter, reducing each reporter to a median, then candleOf and quantile. Signal
 * series take four passes: remember each hex's first RSSI and SNR, bucket samples hourly, resolve
 * groups to contacts, then merge each contact's groups through seriesOf and mergeMedians.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.DeliveryBucket
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PacketBucket
import chat.ramble.domain.model.RadioQualityReading
import chat.ramble.domain.model.RadioQualitySeries
import chat.ramble.domain.model.RelaySignalSeries
import chat.ramble.domain.model.UtilizationCandle
import chat.ramble.domain.model.UtilizationReport
import chat.ramble.domain.repository.ActivityRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.DeliveryOutcomeRepository
import chat.ramble.domain.repository.DeviceMetricsHistoryRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.domain.repository.RadioQualityRepository
import chat.ramble.domain.repository.RelaySignalRepository
import chat.ramble.util.currentTimeMs
import chat.ramble.util.median

import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.RelaySignalReading
import chat.ramble.domain.relay.contactForHex

/**
 * Backs the relay history screen: a rolling 24-hour window of per-relay
 * signal series, radio quality, network utilization, packet volume and
 * delivery outcomes.
 *
 * All timestamps involved here are epoch milliseconds.
 */
class RelayHistoryViewModel(
    networkId: String,
    private val protocol: NodeProtocol,
    relaySignalRepository: RelaySignalRepository,
    private val contactRepository: ContactRepository,
    radioQualityRepository: RadioQualityRepository,
    private val nodeRepository: NodeRepository,
    activityRepository: ActivityRepository,
    nodeManager: NodeManager,
    deviceMetricsHistoryRepository: DeviceMetricsHistoryRepository,
    deliveryOutcomeRepository: DeliveryOutcomeRepository,
) : BaseViewModel() {

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms; the Long literal makes the result a Long.
         */
        const val WINDOW_MS = 24 * 60 * 60 * 1000L
        /**
         * 3,600,000 ms; all hour flooring in this class divides and multiplies by this value.
         */
        const val BUCKET_MS = 60 * 60 * 1000L // 1-hour buckets
        const val RELAY_LIMIT = 5
        /** 24 one-hour buckets plus the current partial hour. */
        const val CHART_SLOTS = 25

        /** How often the network-wide utilization aggregate re-reads. */
        const val NETWORK_UTILIZATION_REFRESH_MS = 60_000L

        /**
         * Passed as the role filter to the device-metrics query, so only reports from these two
         * roles feed the utilization aggregate.
         */
        val NETWORK_UTILIZATION_ROLES = setOf(
            ContactRole.ROUTER,
            ContactRole.ROUTER_LATE,
        )
    }

    /**
     * Fixed for the life of the view model, not rolled forward. At 10:37, now minus 24h is 10:37
     * yesterday, and integer division floors it to 10:00 yesterday. The window then spans 24h37m,
     * which is 24 full hours plus the current partial one.
     */
    private val sinceMs: Long = ((currentTimeMs() - WINDOW_MS) / BUCKET_MS) * BUCKET_MS

    /** Start of the chart window, floored to the hour. */
    val windowStartMs: Long
        get() = sinceMs

    /**
     * Carrying the loading flag beside the list lets the initial value tell "not yet loaded" apart
     * from "loaded with no relays".
     */
    data class RelayState(
        val isLoading: Boolean,
        val relays: List<RelaySignalSeries>,
    )

    /**
     * combine emits only after all three sources have emitted at least once, so isLoading stays
     * true until then. flowOn moves the grouping work in buildRecentRelays off the collector's
     * dispatcher.
     */
    private val state: StateFlow<RelayState> =
        combine(
            relaySignalRepository.observeLatestForNetwork(
                networkId = networkId,
                sinceMs = sinceMs,
                limit = 8192,
            ),
            contactRepository.observeAll(),
            contactRepository.observePresenceByContactIdForNetwork(networkId),
        ) { rows, contacts, presence ->
            RelayState(
                isLoading = false,
                relays = buildRecentRelays(
                    protocol = protocol,
                    latest = rows,
                    contacts = contacts,
                    presence = presence,
                ),
            )
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), RelayState(isLoading = true, relays = emptyList()))

    /**
     * Split out with distinctUntilChanged so collectors of the list are not re-notified when only
     * the loading flag changes.
     */
    val relays: StateFlow<List<RelaySignalSeries>> = state
        .map { it.relays }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Starts true to match the initial RelayState, then turns false on the first combined emission
     * and stays false.
     */
    val isLoading: StateFlow<Boolean> = state
        .map { it.isLoading }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    /**
     * Per-node noise floor and channel-utilization series built from the
     * radio-quality readings in the window.
     */
    val radioQuality: StateFlow<List<RadioQualitySeries>> =
        combine(
            radioQualityRepository.observeLatestForNetwork(networkId, sinceMs),
            nodeRepository.observeAll(),
        ) { qualityRows, nodes ->
            buildRadioQuality(qualityRows, nodes)
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Network-wide channel-utilization aggregate from router-role reporters.
     * Meshtastic only; for other protocols this stays empty.
     *
     * The read repeats every [NETWORK_UTILIZATION_REFRESH_MS]. Reports from
     * this network's own nodes, matched to contacts by hex id, are left out.
     */
    val networkUtilization: StateFlow<List<UtilizationCandle>> =
        if (protocol != NodeProtocol.MESHTASTIC) {
            // Nothing in this class writes to this flow, so for non-Meshtastic protocols it holds
            // an empty list for as long as it lives.
            MutableStateFlow(emptyList())
        } else {
            // A cold loop: stateIn runs it only while subscribed. Cancellation ends it inside
            // delay or a read, and the next subscriber restarts it with an immediate read.
            flow<List<UtilizationReport>> {
                while (true) {
                    // A failed read must not end the refresh loop; it emits
                    // an empty list instead.
                    emit(
                        try {
                            // Takes one snapshot of the nodes each poll. It keeps nodes that
                            // belong to this network, using the embedded network id when present,
                            // and that have a non-empty hex id. Each is mapped to a contact id,
                            // and hex ids with no contact are dropped.
                            val radioNodeIds = nodeRepository.observeAll().first()
                                .filter { (it.network?.id ?: it.networkId) == networkId && it.hexId.isNotEmpty() }
                                .mapNotNullTo(HashSet()) { contactRepository.findIdByHex(it.hexId, NodeProtocol.MESHTASTIC) }
                            // The since bound is the same fixed sinceMs on every poll, so the
                            // window does not move forward between reads.
                            deviceMetricsHistoryRepository.getChannelUtilizationForNetwork(
                                networkId = networkId,
                                sinceMs = sinceMs,
                                roles = NETWORK_UTILIZATION_ROLES,
                            ).filterNot { it.reporterId in radioNodeIds }
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation stops the loop instead of being caught by
                            // the general handler below and turned into an empty emission.
                            throw e
                        } catch (e: Exception) {
                            // A failed read clears the aggregate to empty until the next
                            // successful poll a minute later.
                            emptyList()
                        },
                    )
                    // Placed after the emit, so the first read happens at once and later reads
                    // follow at one-minute intervals.
                    delay(NETWORK_UTILIZATION_REFRESH_MS)
                }
            }
                .let { CandlesFlow(it) }
                .distinctUntilChanged()
                .flowOn(Dispatchers.Default)
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
        }

    /** Median of the network-wide utilization candles. */
    val networkUtilizationMedian: StateFlow<Float?> = MedianFlow(networkUtilization)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Packet and duplicate counts bucketed per hour over the window. */
    val packetVolume: StateFlow<List<PacketBucket>> =
        activityRepository.observeHourlyPacketCounts(networkId, sinceMs)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Both volume flows start as empty lists, so the combine in copiesPerPacket runs right away
     * with two empty lists.
     */
    val duplicateVolume: StateFlow<List<PacketBucket>> =
        activityRepository.observeHourlyDuplicateCounts(networkId, sinceMs)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Average copies per packet over the window, from the packet and
     * duplicate counts. Null until known.
     */
    val copiesPerPacket: StateFlow<Float?> =
        combine(packetVolume, duplicateVolume) { packets, duplicates ->
            copiesPerPacket(packets, duplicates)
        }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Median packet count per hourly bucket over the window. */
    val packetVolumeMedianPerHour: StateFlow<Float?> = PacketCountMedianFlow(packetVolume)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Per-hour send outcome counts over the window. */
    val deliveryOutcomes: StateFlow<List<DeliveryBucket>> =
        deliveryOutcomeRepository.observeHourly(networkId, sinceMs)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Delivered share of sends over the window. */
    val deliveredShare: StateFlow<Float?> = RelayHistoryDeliveredShareFlow(deliveryOutcomes)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** DM ACK share over the window. */
    val dmAckShare: StateFlow<Float?> = RelayHistoryDmAckShareFlow(deliveryOutcomes)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Share of sends delivered on the first try over the window. */
    val firstTryShare: StateFlow<Float?> = RelayHistoryFirstTryShareFlow(deliveryOutcomes)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Time of the most recent packet, from the activity log and the newest
     * relay-signal reading in the window. Null when there is none.
     */
    val lastPacketMs: StateFlow<Long?> = combine(
        activityRepository.observeLastPacketForNetwork(networkId),
        relaySignalRepository.observeLatestForNetwork(
            networkId = networkId,
            sinceMs = sinceMs,
            limit = 1,
        ),
    ) { lastPacket, latestRelays ->
        lastPacketMs(lastPacket, latestRelays)
    }.distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Test node id for this network, derived from the connection slots. */
    val testNodeId: StateFlow<String?> = RelayHistoryTestNodeIdFlow(nodeManager.slots, networkId)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Group raw radio-quality readings by node, bucket them per hour, and
     * return the series sorted newest first.
     */
    private fun buildRadioQuality(
        readings: List<RadioQualityReading>,
        nodes: List<Node>,
    ): List<RadioQualitySeries> {
        // With no readings there are no nodes to group, so the result is empty.
        if (readings.isEmpty()) return emptyList()

        // Each group holds at least one reading, so maxOf below always has a value. The final sort
        // by latest timestamp replaces groupBy's first-seen order.
        return readings.groupBy { it.nodeId }.map { (nodeId, points) ->
            val noiseMedian = median(points.mapNotNull { it.noiseFloorDbm?.toFloat() })
            // Window-wide medians per node, taken over only the readings that carry each value.
            val utilizationMedian = median(points.mapNotNull { it.channelUtilization })

            // Noise and utilization get separate maps because a reading can carry one value and
            // not the other, and each map only gets hours that have data.
            val noiseByHour = mutableMapOf<Long, MutableList<Float>>()
            val utilByHour = mutableMapOf<Long, MutableList<Float>>()

            // One pass fills both hourly maps.
            for (reading in points) {
                // Floor to the hour so each bucket lands on a round chart slot.
                val hourStart = reading.timestampMs / BUCKET_MS * BUCKET_MS
                // Example: a timestamp of 7,250,000 divided by 3,600,000 is 2, and 2 × 3,600,000 =
                // 7,200,000, so the reading joins the bucket that starts at 7,200,000.
                reading.noiseFloorDbm?.let { noiseByHour.getOrPut(hourStart) { mutableListOf() }.add(it.toFloat()) }
                reading.channelUtilization?.let { utilByHour.getOrPut(hourStart) { mutableListOf() }.add(it) }
            }

            // A linear search for each group. A missing node and an empty short name both fall
            // back to the literal display name.
            val node = nodes.find { it.id == nodeId }
            val displayName = node?.shortName?.takeIf { it.isNotEmpty() } ?: "Radio"

            // Candles are ordered by ascending hour start, and hours for which candleOf returns
            // null are dropped. The median noise floor is rounded to a whole dBm.
            RadioQualitySeries(
                nodeId = nodeId,
                displayName = displayName,
                latestTimestampMs = points.maxOf { it.timestampMs },
                noiseFloorHistory = mergeMedians(listOf(noiseByHour)),
                channelUtilizationHistory = mergeMedians(listOf(utilByHour)),
                channelUtilizationCandles = utilByHour.entries
                    .sortedBy { it.key }
                    .mapNotNull { (hourStart, values) ->
                        candleOf(
                            bucketStartMs = hourStart,
                            values = values,
                            reporterCount = values.size,
                        )
                    },
                medianNoiseFloorDbm = noiseMedian?.roundToInt(),
                medianChannelUtilization = utilizationMedian,
            )
        }.sortedByDescending { it.latestTimestampMs }
    }
}

/**
 * Buckets dated utilization reports into min/Q1/median/Q3/max candles, one per
 * [bucketMs]-aligned window that has reports - empty windows are simply absent (each
 * candle is stamped with its bucket-aligned start).
 *
 * The median utilization per relay within a window is computed first, so a relay's
 * weight doesn't depend on how often that relay reports; the candle statistics then
 * span those per-relay medians.
 */
fun buildUtilizationCandles(reports: List<UtilizationReport>, bucketMs: Long): List<UtilizationCandle> {
    // window start -> reporter id -> that relay's utilization values within the window
    val byWindow = LinkedHashMap<Long, MutableMap<String, MutableList<Float>>>()
    for (report in reports) {
        // Integer division floors to the window start for non-negative timestamps, e.g. 1,234,567
        // with bucketMs 60,000 gives 1,200,000; a zero bucketMs throws ArithmeticException.
        val windowStart = (report.timestampMs / bucketMs) * bucketMs
        byWindow.getOrPut(windowStart) { mutableMapOf() }
            .getOrPut(report.reporterId) { mutableListOf() }
            .add(report.utilization.coerceIn(0f, 100f))
    }
    // Sorting by window start yields candles oldest first whatever the report order; every stored
    // window holds at least one value, since a list is only created alongside an add.
    return byWindow.entries.sortedBy { it.key }.mapNotNull { (windowStart, perRelay) ->
        val relayMedians = perRelay.values.mapNotNull { median(it) }
        // The reporter count passed on is the number of relay medians, not the number of raw
        // reports.
        candleOf(windowStart, relayMedians, relayMedians.size)
    }
}

/** Min/Q1/median/Q3/max of [values] (clamped to 0..100); null when empty. */
fun candleOf(bucketStartMs: Long, values: List<Float>, reporterCount: Int): UtilizationCandle? {
    if (values.isEmpty()) return null
    val sorted = values.map { it.coerceIn(0f, 100f) }.sorted()
    return UtilizationCandle(
        bucketStartMs,
        sorted.first(),
        quantile(sorted, 0.25f),
        quantile(sorted, 0.5f),
        quantile(sorted, 0.75f),
        sorted.last(),
        reporterCount,
    )
}

/** Linearly interpolated quantile [q] of the ascending, non-empty list [sorted]. */
private fun quantile(sorted: List<Float>, q: Float): Float {
    // For [10, 20, 40, 80] and q = 0.25, position is 0.75, so the result is 10 + (20 - 10) * 0.75
    // = 17.5; q = 0.5 gives 30.
    val position = q * (sorted.size - 1)
    val lower = position.toInt()
    // Clamping upper keeps q = 1 and one-element lists in bounds; there the fraction is zero, so
    // the element at lower is returned.
    val upper = minOf(lower + 1, sorted.size - 1)
    return sorted[lower] + (sorted[upper] - sorted[lower]) * (position - lower)
}

private const val HOUR_MS = 60L * 60 * 1000

/**
 * Builds the relay signal feed from dated repeater readings.
 *
 * The first RSSI and SNR seen per relay are kept as its latest values; history is
 * bucketed into hourly medians. At most five series survive, most recently heard
 * first. Repeater readings group by resolved contact; unresolved hashes group by hash.
 */
fun buildRecentRelays(
    protocol: NodeProtocol,
    latest: List<RelaySignalReading>,
    contacts: List<Contact>,
    presence: Map<String, ContactNetworkPresence>,
): List<RelaySignalSeries> {
    if (latest.isEmpty()) return emptyList()
    val latestRssiByHex = mutableMapOf<String, Pair<Long, Int>>()
    val latestSnrByHex = mutableMapOf<String, Pair<Long, Float>>()
    for (reading in latest) {
        // getOrPut stores only the first reading per hex, so later readings never replace it; the
        // stored timestamp lets seriesOf choose among merged prefixes.
        reading.rssi?.let { latestRssiByHex.getOrPut(reading.relayHex) { reading.timestampMs to it } }
        reading.snr?.let { latestSnrByHex.getOrPut(reading.relayHex) { reading.timestampMs to it } }
    }

    val groups = mutableMapOf<String, RelayGroup>() // keyed by hex prefix
    for (reading in latest) {
        val group = groups.getOrPut(reading.relayHex) { RelayGroup(reading.relayHex) }
        // Same flooring as the candle windows, to whole hours: 5,400,000 ms falls into the
        // 3,600,000 bucket.
        val bucket = (reading.timestampMs / HOUR_MS) * HOUR_MS
        reading.rssi?.let { group.rssiByBucket.getOrPut(bucket) { mutableListOf() }.add(it.toFloat()) }
        reading.snr?.let { group.snrByBucket.getOrPut(bucket) { mutableListOf() }.add(it) }
        group.sampleCount += 1
        if (reading.timestampMs > group.lastHeardMs) group.lastHeardMs = reading.timestampMs
    }

    val byContact = mutableMapOf<String, MutableList<RelayGroup>>()
    val contactsById = mutableMapOf<String, Contact>()
    val unresolved = mutableListOf<RelayGroup>()
    // Visiting groups freshest first makes each contact's member list, and the insertion order of
    // byContact, start with its most recently heard prefix.
    for (group in groups.values.sortedByDescending { it.lastHeardMs }) {
        val contact = contactForHex(
            hex = group.hex,
            nodeProtocol = protocol,
            contacts = contacts,
            restrictToContactIds = presence.keys,
            relayPresence = presence,
            observedRssi = latestRssiByHex[group.hex]?.second,
        )
        // Groups matching no contact each become their own series rather than being pooled.
        if (contact == null) {
            unresolved += group
        } else {
            contactsById[contact.id] = contact
            byContact.getOrPut(contact.id) { mutableListOf() }.add(group)
        }
    }

    val series = buildList {
        for ((id, members) in byContact) {
            add(seriesOf(members, contactsById[id], latestRssiByHex, latestSnrByHex))
        }
        for (group in unresolved) {
            add(seriesOf(listOf(group), null, latestRssiByHex, latestSnrByHex))
        }
    }
    // Ranking again is needed because a merged contact takes the latest time of any member; only
    // the five freshest survive.
    return series.sortedByDescending { it.lastHeardMs }.take(5)
}

/**
 * Members must be non-empty, since first and maxOf throw on an empty list.
 */
private fun seriesOf(
    members: List<RelayGroup>,
    contact: Contact?,
    latestRssiByHex: Map<String, Pair<Long, Int>>,
    latestSnrByHex: Map<String, Pair<Long, Float>>,
): RelaySignalSeries {
    // Several prefixes may resolve to one contact; their hourly medians merge per bucket.
    val rssiMedians = mergeMedians(members.map { it.rssiByBucket })
    val snrMedians = mergeMedians(members.map { it.snrByBucket })
    val hexes = members.map { it.hex }
    return RelaySignalSeries(
        relayHexes = hexes,
        contact = contact,
        label = contact?.displayName ?: "[${hexes.first().uppercase()}]",
        lastHeardMs = members.maxOf { it.lastHeardMs },
        packetCount = members.sumOf { it.sampleCount },
        rssiPoints = rssiMedians,
        snrPoints = snrMedians,
        latestRssi = hexes.mapNotNull { latestRssiByHex[it] }.maxByOrNull { it.first }?.second,
        latestSnr = hexes.mapNotNull { latestSnrByHex[it] }.maxByOrNull { it.first }?.second,
        medianRssi = median(members.flatMap { it.rssiByBucket.values.flatten() })?.roundToInt(),
        medianSnr = median(members.flatMap { it.snrByBucket.values.flatten() }),
    )
}

/** Merges per-bucket sample lists (from several prefixes) into one median list, oldest bucket first. */
internal fun mergeMedians(maps: List<Map<Long, List<Float>>>): List<Float> {
    val merged = mutableMapOf<Long, MutableList<Float>>()
    // Samples sharing a bucket are pooled before the median: {0: [1, 3]} and {0: [5]} give one
    // list [1, 3, 5] for bucket 0.
    for (map in maps) for ((bucket, values) in map) merged.getOrPut(bucket) { mutableListOf() }.addAll(values)
    return merged.entries.sortedBy { it.key }.mapNotNull { median(it.value) }
}
