/*
 * Turns a stored path-observation row into a StoredPathObservation. It returns null when the hop
 * list or the direction can't be parsed, while unreadable link SNR data only becomes an empty
 * list.
 */
package chat.ramble.persistence

import chat.ramble.db.PathObservationEntity
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.repository.StoredPathObservation
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal fun PathObservationEntity.toObservation(): StoredPathObservation? {
    // Empty hop strings are dropped, and JSON that fails to decode or leaves no hops rejects the
    // whole row.
    val path = runCatching {
        Json.decodeFromString(ListSerializer(String.serializer()), pathJson)
    }.getOrNull()
        ?.filter { it.isNotEmpty() }
        ?.takeIf { it.isNotEmpty() }
        ?: return null
    val parsedDirection = runCatching { PathDirection.valueOf(direction) }.getOrNull() ?: return null
    // A null column and undecodable JSON both give an empty list.
    val linkSnr = linkSnrJson?.let {
        runCatching {
            Json.decodeFromString(ListSerializer(Float.serializer()), it)
        }.getOrNull()
    } ?: emptyList()
    return StoredPathObservation(
        direction = parsedDirection,
        path = TimestampedPath(
            hops = path,
            timestampMs = timestampMs,
            linkSnrDb = linkSnr,
        ),
    )
}
