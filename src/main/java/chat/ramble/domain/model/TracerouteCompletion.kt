/*
 * Turns stored activity records into traceroute chat items and keeps their pending status current
 * over time. tracerouteChatItems drops path-reset breadcrumbs and caps the count. It then asks
 * displayRouteHops for each row's hops and tracerouteStatusOf for its status, which depends on
 * isPreSendTracePlaceholder. The resulting list flow is wrapped by reDeriveAtPendingDeadline,
 * which re-emits it as pending rows expire. The breadcrumb kinds are told apart only by id prefix.
 */
package chat.ramble.domain.model

import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformLatest

/** Device-recorded MeshCore path-reset breadcrumb. */
const val MESHCORE_PATH_RESET_ID_PREFIX = "meshcore-path-reset:"

/** Device-recorded MeshCore path-change breadcrumb. */
const val MESHCORE_PATH_UPDATE_ID_PREFIX = "meshcore-path-update:"

/** Device-recorded MeshCore path-discovery breadcrumb. */
const val MESHCORE_PATH_DISCOVERY_ID_PREFIX = "meshcore-path-discovery:"

/** Id prefix shared by MeshCore pre-send activity records. */
private const val MESHCORE_PRESEND_ID_PREFIX = "meshcore-"

/**
 * Returns `true` if [record] is a device-recorded path-reset breadcrumb rather than a real
 * traceroute. These are excluded from traceroute lists.
 */
fun isPathResetRecord(record: ActivityRecord): Boolean =
    record.id.startsWith(MESHCORE_PATH_RESET_ID_PREFIX)

/**
 * Returns `true` if [record] is a device-recorded MeshCore discovered-path breadcrumb.
 */
fun isDiscoveredPathRecord(record: ActivityRecord): Boolean =
    record.id.startsWith(MESHCORE_PATH_UPDATE_ID_PREFIX)

/**
 * Returns `true` if [record] is a device-recorded MeshCore path-discovery breadcrumb.
 */
fun isPathDiscoveryRecord(record: ActivityRecord): Boolean =
    record.id.startsWith(MESHCORE_PATH_DISCOVERY_ID_PREFIX)

/**
 * Returns `true` if [record] is an outgoing pre-send traceroute placeholder — no round-trip time
 * and no route data yet — sent over MeshCore or carrying a MeshCore activity id.
 */
internal fun isPreSendTracePlaceholder(record: ActivityRecord, protocol: NodeProtocol?): Boolean =
    record.isOutgoing &&
        record.roundTripMs == null &&
        record.routeData == null &&
        (protocol == NodeProtocol.MESHCORE || record.id.startsWith(MESHCORE_PRESEND_ID_PREFIX))

/**
 * Classifies a traceroute record for the chat list: anything but a pre-send placeholder is
 * RECEIVED; a placeholder older than [timeoutMs] is TIMED_OUT, otherwise PENDING.
 */
fun tracerouteStatusOf(
    record: ActivityRecord,
    protocol: NodeProtocol?,
    nowMs: Long,
    timeoutMs: Long,
): TracerouteStatus = when {
    // Anything that is not a placeholder counts as RECEIVED. This includes outgoing records with
    // neither round-trip time nor route data when the protocol is not MeshCore and the id lacks
    // the "meshcore-" prefix.
    !isPreSendTracePlaceholder(record, protocol) -> TracerouteStatus.RECEIVED
    // The comparison is strictly greater. With timeoutMs 30000, a placeholder stamped at 1000 is
    // still PENDING at now 31000 and TIMED_OUT at 31001.
    nowMs - record.timestampMs > timeoutMs -> TracerouteStatus.TIMED_OUT
    else -> TracerouteStatus.PENDING
}

/**
 * The route to show for [record]: the parsed route data when present; otherwise, if there is no
 * round-trip time either, fall back to [PathTestMeta.candidateOutbound] from `payloadJson`.
 */
fun displayRouteHops(record: ActivityRecord): List<RouteHop> {
    val selected = parseRouteHops(record.routeData)
    if (selected.isNotEmpty()) return selected
    // Once a round-trip time exists, an empty parsed route is shown as empty rather than replaced
    // by the candidate path.
    if (record.roundTripMs != null) return selected
    // When PathTestMeta.fromJson yields null or has no candidateOutbound, the empty selection is
    // returned.
    val candidate = PathTestMeta.fromJson(record.payloadJson)?.candidateOutbound ?: return selected
    // Candidate entries keep their order, and each becomes a hop whose second field is null.
    return candidate.map { RouteHop(it, null) }
}

/**
 * Pure mapping from raw traceroute records to [ChatItem.Traceroute]s.
 * Device-recorded path-reset rows are dropped — they are path breadcrumbs, not traces.
 * [limit] is applied before mapping so only the kept rows are resolved.
 */
fun tracerouteChatItems(
    records: List<ActivityRecord>,
    protocol: NodeProtocol?,
    nowMs: Long,
    timeoutMs: Long,
    limit: Int = 20,
): List<ChatItem.Traceroute> =
    records
        .filter { !isPathResetRecord(it) }
        .take(limit)
        .map { tr ->
            ChatItem.Traceroute(
                id = tr.id,
                timestampMs = tr.timestampMs,
                fromContactId = tr.fromContactId,
                toContactId = if (tr.isOutgoing) tr.fromContactId else null,
                routeHops = displayRouteHops(tr),
                routeBackHops = parseRouteHops(tr.routeBackData),
                additionalReturnPaths = tr.routeBackPaths.map { ReturnPath(parseRouteHops(it.route), it.rxSnr) },
                hopStart = tr.hopStart,
                hopLimit = tr.hopLimit,
                rxSnr = tr.rxSnr,
                targetSnr = tr.targetSnr,
                roundTripMs = tr.roundTripMs,
                isOverheard = !tr.isOutgoing && !tr.isDirectedToUser,
                status = tracerouteStatusOf(tr, protocol, nowMs, timeoutMs),
                isDiscoveryProbe = isDiscoveredPathRecord(tr),
                isPathDiscovery = isPathDiscoveryRecord(tr),
            )
        }

/**
 * Re-emits the traceroute list when a PENDING row reaches its timeout, flipping expired rows to
 * TIMED_OUT.
 *
 * Stops once nothing is PENDING, so it does not poll when idle. A new upstream emission cancels
 * the running wait ([transformLatest]). The delay is floored at 250 ms to prevent a tight loop.
 */
fun Flow<List<ChatItem.Traceroute>>.reDeriveAtPendingDeadline(timeoutMs: Long): Flow<List<ChatItem.Traceroute>> =
    transformLatest { projected ->
        emit(projected)
        // current carries the last emitted list, so TIMED_OUT flips accumulate across passes. Rows
        // only ever move from PENDING to TIMED_OUT, so the loop ends once every pending row has
        // expired or a new upstream list cancels it.
        var current = projected
        while (true) {
            val hasPending = current.any { it.status == TracerouteStatus.PENDING }
            if (!hasPending) break
            // minOf throws on an empty list; the break above guarantees at least one PENDING row
            // here.
            val earliestDeadlineMs = current
                .filter { it.status == TracerouteStatus.PENDING }
                .minOf { it.timestampMs + timeoutMs }
            // Example: a pending row stamped 10000 with timeoutMs 5000 and now 14000 gives
            // deadline 15000 and a 1000 ms wait. A deadline already passed gives the 250 ms floor.
            val delayMs = (earliestDeadlineMs - currentTimeMs()).coerceAtLeast(250L)
            delay(delayMs)
            // The clock is read again after waking. The strict greater-than matches
            // tracerouteStatusOf, so a row checked exactly at its deadline stays PENDING and costs
            // one more 250 ms wait.
            current = current.map { item ->
                if (item.status == TracerouteStatus.PENDING &&
                    currentTimeMs() - item.timestampMs > timeoutMs
                ) {
                    item.copy(status = TracerouteStatus.TIMED_OUT)
                } else {
                    item
                }
            }
            // This emits even when no row changed, as after such a floor-length wait.
            emit(current)
        }
    }
