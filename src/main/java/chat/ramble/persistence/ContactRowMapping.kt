/*
 * Maps SQLDelight contact rows to domain models and keeps the small packed strings that those rows
 * store. Contact, presence and relay-fingerprint entities are copied field by field into domain
 * objects. Comma-separated columns (hop counts, SNR values, paths and `value@timestamp`
 * channel-utilization samples) are parsed into lists, and medians are derived from them when a
 * presence is read. On the write side, `appendTrailingN` caps how many tokens such a column keeps.
 * `sameButFresherLastSeen` spots upserts that only move the last-seen time forward. Query flows
 * are conflated and paced by `throttled`.
 */
package chat.ramble.persistence

import app.cash.sqldelight.Query
import chat.ramble.db.ContactEntity
import chat.ramble.db.ContactNetworkPresenceEntity
import chat.ramble.db.RelayByteFingerprintEntity
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.NEIGHBOR_CONFIRMED_TTL_MS
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PositionPrecision
import chat.ramble.domain.model.RelayByteFingerprint
import chat.ramble.domain.model.meshCoreShortName
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow

/** Minimum gap between emissions of a throttled contact query flow. */
private const val CONTACT_QUERY_THROTTLE_MS = 250L

/**
 * Throttle a SQLDelight query flow: intermediate queries are conflated and
 * each emission is followed by a [CONTACT_QUERY_THROTTLE_MS] pause.
 */
internal fun <T : Any> Flow<Query<T>>.throttled(): Flow<Query<T>> =
    conflate().let { conflated ->
        flow {
            // While this collector is paused in `delay`, `conflate` keeps only the newest upstream
            // query, so a burst of table changes produces at most one emission per 250 ms.
            conflated.collect { query ->
                emit(query)
                delay(CONTACT_QUERY_THROTTLE_MS)
            }
        }
    }

/** Cap on entries in the packed channel-utilization CSV column. */
private const val CH_UTIL_MAX_ENTRIES = 200

/** Channel-utilization time window. */
private const val CH_UTIL_WINDOW_MS = 60L * 60 * 1000 // 1 hour

/** Minimum interval between writes that only refresh a contact's last-seen time. */
private const val CONTACT_LAST_SEEN_WRITE_INTERVAL_MS = 30_000L

/**
 * True when every column except lastSeenMs matches and the new time is less than 30 s after the
 * old one. For example, 100_000 then 120_000 gives a 20_000 gap and returns true, while 140_000
 * returns false. publicKey is compared with contentEquals and copied over before `==`, because a
 * data class compares ByteArray fields by reference.
 */
fun sameButFresherLastSeen(existing: ContactEntity, row: ContactEntity): Boolean =
    existing.publicKey.contentEquals(row.publicKey) &&
        existing.copy(publicKey = row.publicKey, lastSeenMs = row.lastSeenMs) == row &&
        (row.lastSeenMs - existing.lastSeenMs) < CONTACT_LAST_SEEN_WRITE_INTERVAL_MS

/**
 * Parse a packed-CSV row of `"value@sampleTimestampMs"` tokens.
 * Tokens without both a value and a `@timestampMs` suffix are skipped.
 */
internal fun parseChUtilEntries(csv: String): List<Pair<Float, Long>> {
    // Handles the empty column directly, because `split` on an empty string would yield one empty
    // token.
    if (csv.isEmpty()) return emptyList()
    return csv.split(",")
        .mapNotNull { token ->
            // Split on `@`; both halves must be present and non-empty.
            val at = token.indexOf('@')
            // An index of -1 means there is no `@`, 0 means a leading `@`, and length-1 means a
            // trailing one. For example, "12.5@1000,bad,3@" parses to a single pair (12.5, 1000).
            if (at <= 0 || at == token.length - 1) return@mapNotNull null
            val pkts = token.substring(0, at).trim().toFloatOrNull()
                ?: return@mapNotNull null
            val tsMs = token.substring(at + 1).trim().toLongOrNull()
                ?: return@mapNotNull null
            pkts to tsMs
        }
}

/** Whether [role] names an infrastructure role. */
private fun isInfrastructureRole(role: String): Boolean = when (role) {
    "ROUTER", "REPEATER", "ROUTER_LATE", "CLIENT_BASE" -> true
    else -> false
}

/**
 * Append [newToken] to the end of a packed-CSV list, keeping at most the
 * last [n] existing tokens before it.
 */
internal fun appendTrailingN(existingCsv: String, newToken: String, n: Int): String {
    // Callers get exactly n+1 tokens once the list is long enough. For example, "a,b,c,d" with n=2
    // has 3 commas, so the loop skips past 2 of them, keeps "c,d" and returns "c,d,x".
    if (existingCsv.isEmpty()) return newToken
    val commaCount = existingCsv.count { it == ',' }
    val base = if (commaCount >= n) {
        var skipped = 0
        var idx = 0
        while (idx < existingCsv.length && skipped <= commaCount - n) {
            if (existingCsv[idx] == ',') skipped++
            idx++
        }
        existingCsv.substring(idx)
    } else { existingCsv }
    return "$base,$newToken"
}

/**
 * Unknown role or protocol strings make valueOf throw, and runCatching maps them to UNKNOWN and
 * MESHTASTIC. Integer flag columns count as true for any nonzero value. A position is built only
 * when both coordinates are present.
 */
fun ContactEntity.toContact(): Contact = Contact(
    id = id,
    publicKey = publicKey,
    hexUserId = hexUserId,
    shortName = if (protocol == "MESHCORE") {
        // For MESHCORE rows the short name is derived from longName, and the stored shortName is
        // used only when that derivation returns null.
        meshCoreShortName(longName) ?: shortName
    } else {
        shortName
    },
    longName = longName,
    hardwareModel = hardwareModel,
    position = if (positionLat != null && positionLon != null)
        GeoPosition(
            positionLat, positionLon,
            if (protocol == "MESHTASTIC")
                PositionPrecision.meshtasticCellHalfDegrees(positionLat, positionLon)
            else 0.0,
        )
    else null,
    positionUpdatedMs = positionUpdatedMs,
    role = runCatching { ContactRole.valueOf(role) }.getOrDefault(ContactRole.UNKNOWN),
    protocol = runCatching { NodeProtocol.valueOf(protocol) }.getOrDefault(NodeProtocol.MESHTASTIC),
    firstSeenMs = firstSeenMs,
    lastSeenMs = lastSeenMs,
    isFavorite = isFavorite != 0L,
    isBlocked = isBlocked != 0L,
    isMuted = isMuted != 0L,
    lastDmNetworkId = lastDmNetworkId,
    lastDmNodeId = lastDmNodeId,
    signsPackets = signsPackets != 0L,
    statusMessage = statusMessage,
    statusMessageUpdatedMs = statusMessageUpdatedMs,
    shortNameHint = shortNameHint,
    aprsSymbol = aprsSymbol,
    aprsComment = aprsComment,
    aprsPhg = aprsPhg,
)

/**
 * List columns are split on commas and unparsable entries are dropped. An empty column becomes an
 * empty list rather than a single blank entry. The channel-utilization column is parsed three
 * times, once each for the history, the median and the latest timestamp.
 */
internal fun ContactNetworkPresenceEntity.toPresence(): ContactNetworkPresence = ContactNetworkPresence(
    contactId = contactId,
    networkId = networkId,
    lastNodeId = lastNodeId,
    lastSeenMs = lastSeenMs,
    hops = hops?.toInt(),
    recentHops = recentHops.ifEmpty { null }
        ?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList(),
    medianHops = recentHops.ifEmpty { null }
        ?.split(",")?.mapNotNull { it.trim().toIntOrNull() }
        ?.takeIf { it.isNotEmpty() }
        ?.let { sorted -> val s = sorted.sorted(); val m = s.size / 2
            // Hop counts are summed as Ints and then divided by 2f. For example, [4,1,3,2] sorts
            // to [1,2,3,4], so m=2 and the median is (2+3)/2f = 2.5. When nothing parses, the last
            // single hop count is used instead.
            if (s.size % 2 == 0) (s[m - 1] + s[m]) / 2f else s[m].toFloat() }
        ?: hops?.toFloat(),
    recentSnr = recentSnr.ifEmpty { null }
        ?.split(",")?.mapNotNull { it.trim().toFloatOrNull() } ?: emptyList(),
    medianSnr = recentSnr.ifEmpty { null }
        ?.split(",")?.mapNotNull { it.trim().toFloatOrNull() }
        ?.takeIf { it.isNotEmpty() }
        ?.let { sorted -> val s = sorted.sorted(); val m = s.size / 2
            // Unlike the hop median, the SNR median has no fallback and is null when no value
            // parses.
            if (s.size % 2 == 0) (s[m - 1] + s[m]) / 2f else s[m] },
    recentChannelUtilization = parseChUtilEntries(recentChannelUtilization).map { it.first },
    medianChannelUtilization = parseChUtilEntries(recentChannelUtilization)
        .map { it.first }
        .let { samples ->
            if (samples.isEmpty()) null
            else {
                // This uses the same even/odd median rule, applied to the sample values of the
                // `value@timestamp` tokens.
                val sorted = samples.sorted()
                val m = sorted.size / 2
                if (sorted.size % 2 == 0) (sorted[m - 1] + sorted[m]) / 2f
                else sorted[m]
            }
        },
    latestChannelUtilizationMs = parseChUtilEntries(recentChannelUtilization)
        .maxOfOrNull { it.second },
    outboundPath = outboundPath.ifEmpty { null }
        ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
    outboundPathHashMode = outboundPathHashMode.toInt(),
    inboundPath = inboundPath.ifEmpty { null }
        ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
    inboundPathUpdatedMs = inboundPathUpdatedMs,
    directPacketCount = directPacketCount,
    indirectPacketCount = indirectPacketCount,
    directRssiEwma = directRssiEwma,
    neighborConfirmedMs = neighborConfirmedMs,
    // Neighbor confirmation counts as recent for 7 days.
    neighborConfirmed = neighborConfirmedMs != null &&
        currentTimeMs() - neighborConfirmedMs <= NEIGHBOR_CONFIRMED_TTL_MS,
)

/**
 * This is a direct one-to-one field copy with no conversion.
 */
internal fun RelayByteFingerprintEntity.toFingerprint(): RelayByteFingerprint = RelayByteFingerprint(
    networkId = networkId,
    nodeId = nodeId,
    relayByte = relayByte,
    sampleCount = sampleCount,
    rssiMean = rssiMean,
    rssiVar = rssiVar,
    snrMean = snrMean,
    updatedMs = updatedMs,
)

/**
 * This delegates unchanged to the fixed set of four infrastructure role names.
 */
private fun infrastructureRoleGuard(role: String): Boolean = isInfrastructureRole(role)
