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
        type = try { ActivityType.valueOf(packetType) } catch (e: Exception) { ActivityType.NODE_INFO },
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
