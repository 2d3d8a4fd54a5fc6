/*
 * Turns relay telemetry into chart data: utilization reports become per-window box-plot candles,
 * and dated RSSI/SNR readings become at most five signal series. Candles come from grouping by
 * window and reporter, reducing each reporter to a median, then candleOf and quantile. Signal
 * series take four passes: remember each hex's first RSSI and SNR, bucket samples hourly, resolve
 * groups to contacts, then merge each contact's groups through seriesOf and mergeMedians.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.RelaySignalReading
import chat.ramble.domain.model.RelaySignalSeries
import chat.ramble.domain.model.UtilizationCandle
import chat.ramble.domain.model.UtilizationReport
import chat.ramble.domain.relay.contactForHex
import chat.ramble.util.median
import kotlin.math.roundToInt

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
            pubkeyHex = group.hex,
            protocol = protocol,
            contacts = contacts,
            repeaterContactIds = presence.keys,
            contactsById = presence,
            peakRssi = latestRssiByHex[group.hex]?.second,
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
        hexes = hexes,
        contact = contact,
        displayName = contact?.displayName ?: "[${hexes.first().uppercase()}]",
        lastHeardMs = members.maxOf { it.lastHeardMs },
        sampleCount = members.sumOf { it.sampleCount },
        rssiMedians = rssiMedians,
        snrMedians = snrMedians,
        partnerRssi = hexes.mapNotNull { latestRssiByHex[it] }.maxByOrNull { it.first }?.second,
        partnerSnr = hexes.mapNotNull { latestSnrByHex[it] }.maxByOrNull { it.first }?.second,
        rollingRssi = median(members.flatMap { it.rssiByBucket.values.flatten() })?.roundToInt(),
        rollingSnr = median(members.flatMap { it.snrByBucket.values.flatten() }),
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
