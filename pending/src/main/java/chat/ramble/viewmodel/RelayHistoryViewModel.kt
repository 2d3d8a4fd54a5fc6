/*
 * Builds the relay history screen's state from a window start computed once at construction: the
 * clock minus 24 hours, floored to the hour. Every repository query uses that same start. Relay
 * signal rows, contacts and presence combine into relay series. Radio-quality readings are grouped
 * per node into hourly medians and candles. On Meshtastic, a polling loop re-reads router
 * utilization every minute. Packet, duplicate and delivery buckets are reduced to single figures
 * by helper functions. Every public flow is shared with WhileSubscribed(5_000), so upstream
 * collection stops five seconds after the last collector leaves and starts again on resubscribe.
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
    private data class RelayState(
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
                sinceEpochMs = sinceMs,
                limit = 8192,
            ),
            contactRepository.observeAll(),
            contactRepository.observePresenceByContactIdForNetwork(networkId),
        ) { rows, contacts, presence ->
            RelayState(
                isLoading = false,
                relays = buildRecentRelays(
                    protocol = protocol,
                    rows = rows,
                    contacts = contacts,
                    presenceByContactId = presence,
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
                                sinceEpochMs = sinceMs,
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
                .map { utilizationCandlesOf(it) }
                .distinctUntilChanged()
                .flowOn(Dispatchers.Default)
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
        }

    /** Median of the network-wide utilization candles. */
    val networkUtilizationMedian: StateFlow<Float?> = networkUtilization
        .map { medianOf(it) }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Packet and duplicate counts bucketed per hour over the window. */
    val packetVolume: StateFlow<List<PacketBucket>> =
        activityRepository.observeHourlyPacketCounts(networkId, sinceMs)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Both volume flows start as empty lists, so combine in copiesPerPacket runs right away and
     * first calls copiesPerPacketOf with two empty lists.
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
            copiesPerPacketOf(packets, duplicates)
        }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Median packet count per hourly bucket over the window. */
    val packetVolumeMedianPerHour: StateFlow<Float?> = packetVolume
        .map { packetVolumeMedianOf(it) }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Per-hour send outcome counts over the window. */
    val deliveryOutcomes: StateFlow<List<DeliveryBucket>> =
        deliveryOutcomeRepository.observeHourly(networkId, sinceMs)
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Delivered share of sends over the window. */
    val deliveredShare: StateFlow<Float?> = deliveryOutcomes
        .map { deliveredShareOf(it) }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** DM ACK share over the window. */
    val dmAckShare: StateFlow<Float?> = deliveryOutcomes
        .map { dmAckShareOf(it) }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Share of sends delivered on the first try over the window. */
    val firstTryShare: StateFlow<Float?> = deliveryOutcomes
        .map { firstTryShareOf(it) }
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
            sinceEpochMs = sinceMs,
            limit = 1,
        ),
    ) { lastPacket, latestRelays ->
        lastPacketMsOf(lastPacket, latestRelays)
    }.distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Test node id for this network, derived from the connection slots. */
    val testNodeId: StateFlow<String?> = nodeManager.slots
        .map { testNodeIdOf(it, networkId) }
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
                            timestampMs = hourStart,
                            samples = values,
                            sampleCount = values.size,
                        )
                    },
                medianNoiseFloorDbm = noiseMedian?.roundToInt(),
                medianChannelUtilization = utilizationMedian,
            )
        }.sortedByDescending { it.latestTimestampMs }
    }
}
