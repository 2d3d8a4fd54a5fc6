/*
 * The pure state changes of the traceroute peeks: adding one, resolving in-flight ones from the
 * outgoing traceroute records of their contacts, and expiring those left unanswered. Each returns
 * the same list when nothing changes, so the store can skip the update.
 */
package chat.ramble.domain.model

/** Where a traceroute peek stands. */
enum class TraceroutePeekStatus {
    IN_FLIGHT,
    SUCCEEDED,
    TIMED_OUT,
}

/** An outgoing traceroute activity record, reduced to what resolves a peek. */
data class TraceroutePeekRecord(
    val id: String,
    val contactId: String,
    val timestampMs: Long,
    val roundTripMs: Long?,
)

/** How long a peek stays in flight without an answer. */
const val TRACEROUTE_PEEK_TIMEOUT_MS = 90_000L

/** Adds [item] on top; an earlier peek with the same id is replaced. */
fun addTraceroutePeek(
    list: List<TraceroutePeekItem>,
    item: TraceroutePeekItem,
): List<TraceroutePeekItem> = listOf(item) + list.filter { it.id != item.id }

/**
 * Resolves each in-flight peek from the records of its contact. A record belongs to the peek when
 * it is the peek's own activity or placeholder record, or was stamped at or after the peek
 * started. A record with a round-trip time answers the peek; one without only becomes the
 * activity the peek watches.
 */
fun resolveTraceroutePeeks(
    list: List<TraceroutePeekItem>,
    records: List<TraceroutePeekRecord>,
    nowMs: Long,
): List<TraceroutePeekItem> {
    if (records.isEmpty() || list.none { it.isInFlight }) return list
    var changed = false
    val updated = list.map { peek ->
        if (!peek.isInFlight) return@map peek
        val own = records.filter { record ->
            record.contactId == peek.contact.id &&
                (record.id == peek.activityId || record.id == peek.placeholderActivityId ||
                    record.timestampMs >= peek.startedAtMs)
        }
        val answer = own.filter { it.roundTripMs != null }.maxByOrNull { it.timestampMs }
        when {
            answer != null -> {
                changed = true
                peek.copy(
                    status = TraceroutePeekStatus.SUCCEEDED,
                    activityId = answer.id,
                    resolvedAtMs = nowMs,
                    roundTripMs = answer.roundTripMs,
                )
            }
            peek.activityId == null && own.isNotEmpty() -> {
                changed = true
                peek.copy(activityId = own.maxBy { it.timestampMs }.id)
            }
            else -> peek
        }
    }
    return if (changed) updated else list
}

/** Marks every in-flight peek started [TRACEROUTE_PEEK_TIMEOUT_MS] or more ago as timed out. */
fun expireTraceroutePeeks(
    list: List<TraceroutePeekItem>,
    nowMs: Long,
): List<TraceroutePeekItem> {
    if (list.none { it.isInFlight && nowMs - it.startedAtMs >= TRACEROUTE_PEEK_TIMEOUT_MS }) return list
    return list.map { peek ->
        if (peek.isInFlight && nowMs - peek.startedAtMs >= TRACEROUTE_PEEK_TIMEOUT_MS) {
            peek.copy(status = TraceroutePeekStatus.TIMED_OUT, resolvedAtMs = nowMs)
        } else {
            peek
        }
    }
}
