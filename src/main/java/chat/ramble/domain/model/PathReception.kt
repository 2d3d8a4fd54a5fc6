package chat.ramble.domain.model

import kotlinx.serialization.Serializable

/**
 * One route a message was heard by. [pathNodeIds] is the ordered relay chain. Radio metrics and
 * the timestamp are optional.
 */
@Serializable
data class PathReception(
    val pathNodeIds: List<String>,
    val rssi: Int? = null,
    val snr: Float? = null,
    val timestampMs: Long? = null,
)

/** True when [a] and [b] are the same route (same hops, in order — hashes compared case-insensitively). */
fun samePath(
    a: List<String>,
    b: List<String>,
): Boolean = a.size == b.size && a.indices.all { a[it].equals(b[it], ignoreCase = true) }

/**
 * The message's full route list: [Message.pathNodeIds] (the first copy) plus
 * [Message.pathReceptions], with duplicate paths dropped; empty-path entries are dropped.
 */
fun Message.allPathReceptions(): List<PathReception> =
    (listOf(PathReception(pathNodeIds, rssi, snr, timestampMs)) + pathReceptions)
        .filter { it.pathNodeIds.isNotEmpty() }
        .fold(emptyList()) { acc, r ->
            if (acc.any { samePath(it.pathNodeIds, r.pathNodeIds) }) acc else acc + r
        }
