/*
 * Converts stored message rows into domain `Message` values, turns reactions into their stored
 * JSON form, and maps orphan DM thread rows. Each JSON column goes through a small decoder that
 * returns early on an empty array and turns any decoding failure into an empty list, so one bad
 * column clears only that field. Send states are stored as enum names and read back with a
 * fallback to `SendState.NONE`. The outer catch in `toMessageOrNull` handles failures that escape
 * these per-field fallbacks.
 */
package chat.ramble.persistence

import chat.ramble.db.MessageEntity
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.OrphanDmThread
import chat.ramble.domain.model.PathReception
import chat.ramble.domain.model.Reaction
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.SendState
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Reaction entries stored in [MessageEntity.reactionsJson]. Separate from
 * the domain model so the stored encoding doesn't depend on it.
 */
@Serializable
data class ReactionJson(
    val messageId: String,
    val fromContactId: String,
    val emoji: String,
    val timestampMs: Long,
    val sendState: String? = null,  // name of SendState enum; null = NONE
)

/**
 * `NONE` is written as a null `sendState` rather than its name; `decodeReactions` maps null back
 * to `NONE`, so the two round-trip.
 */
fun Reaction.toSerializable() = ReactionJson(
    messageId = messageId,
    fromContactId = fromContactId,
    emoji = emoji,
    timestampMs = timestampMs,
    sendState = sendState.takeUnless { it == SendState.NONE }?.name,
)

/**
 * Convert a row from the message table into a domain [Message]. Returns
 * null if any column can't be converted, so a corrupted row doesn't
 * crash the chat list.
 *
 * The send state is stored as [SendState.name]; on a name we don't
 * recognise we fall back to [SendState.NONE].
 */
internal fun MessageEntity.toMessageOrNull(): Message? = try {
    // Boolean columns are Long flags where any non-zero value reads as true, so 2L gives true and
    // only 0L gives false.
    Message(
        id = id,
        channelId = channelId,
        dmContactId = dmContactId,
        nodeId = nodeId,
        fromContactId = fromContactId,
        isOutgoing = isOutgoing != 0L,
        body = body,
        replyToId = replyToId,
        reactions = decodeReactions(reactionsJson),
        timestampMs = timestampMs,
        nodeTimestampMs = nodeTimestampMs,
        hops = hops?.toInt(),
        hopStart = hopStart?.toInt(),
        rssi = rssi?.toInt(),
        snr = snr?.toFloat(),
        relayNodeId = relayNodeId,
        pathNodeIds = decodeStringList(pathNodeIdsJson),
        repeaterIds = decodeRelays(repeaterIdsJson),
        viaMqtt = viaMqtt != 0L,
        isRead = isRead != 0L,
        sendState = try {
            // `valueOf` throws on an unrecognised name, and catching it here keeps the rest of the
            // message instead of losing the whole row to the outer catch.
            SendState.valueOf(sendState)
        } catch (e: Exception) {
            SendState.NONE
        },
        lastRepeatTimestampMs = lastRepeatTimestampMs,
        ackedAtMs = ackedAtMs,
        sendError = sendError,
        xeddsaSigned = xeddsaSigned != 0L,
        meshcoreScope = meshcoreScope,
        toHexId = toHexId,
        replyReaction = replyReaction,
        txAttempts = txAttempts?.toInt(),
        pathReceptions = decodePathReceptions(pathReceptionsJson),
    )
} catch (e: Exception) {
    // Null means this row could not be converted; the per-field fallbacks above never reach this
    // branch.
    null
}

/**
 * Map an orphan DM thread row, or null when [contactId] is null or
 * empty. Unknown protocol strings map to a null protocol.
 */
internal fun orphanDmThreadOrNull(
    contactId: String?,
    protocol: String?,
    toHexId: String?,
    firstMessageMs: Long?,
    lastMessageMs: Long?,
): OrphanDmThread? {
    // An empty contact id is treated the same as a missing one, so no thread is ever built with an
    // empty id.
    if (contactId.isNullOrEmpty()) return null
    return OrphanDmThread(
        contactId = contactId,
        protocol = protocol?.let { NodeProtocol.entries.firstOrNull { p -> p.name == it } },
        toHexId = toHexId?.takeIf { it.isNotEmpty() },
        firstMessageMs = firstMessageMs ?: 0L,
        lastMessageMs = lastMessageMs ?: 0L,
    )
}

/**
 * Whitespace-tolerant check for an empty JSON array (`[]`, `[ ]`, `[\n]`).
 * An empty string also counts as empty.
 */
private fun isEmptyJsonArray(json: String): Boolean {
    // Skips leading whitespace, requires `[`, skips more whitespace, then requires `]`. For
    // example, " [ \n]" is empty, while "[1]" is not because the first non-space character after
    // `[` is `1`. Nothing after the `]` is checked.
    if (json.isEmpty()) return true
    var i = 0
    while (i < json.length && json[i].isWhitespace()) i++
    if (i >= json.length || json[i] != '[') return false
    i++
    while (i < json.length && json[i].isWhitespace()) i++
    return i < json.length && json[i] == ']'
}

private fun decodeReactions(json: String): List<Reaction> {
    if (isEmptyJsonArray(json)) return emptyList()
    return try {
        // With the default `Json` configuration, an unexpected key or a missing required field
        // throws. The catch then returns an empty list, so one malformed entry drops every
        // reaction on the message.
        Json.decodeFromString(ListSerializer(ReactionJson.serializer()), json)
            .map {
                Reaction(
                    messageId = it.messageId,
                    fromContactId = it.fromContactId,
                    emoji = it.emoji,
                    timestampMs = it.timestampMs,
                    sendState = try {
                        // A null stored state means `NONE`, matching how `toSerializable` writes
                        // it.
                        SendState.valueOf(it.sendState ?: SendState.NONE.name)
                    } catch (e: Exception) {
                        SendState.NONE
                    },
                )
            }
    } catch (e: Exception) {
        emptyList()
    }
}

internal fun decodeStringList(json: String): List<String> {
    if (isEmptyJsonArray(json)) return emptyList()
    return try {
        // Every element must be a JSON string; a single non-string element makes the whole list
        // come back empty.
        Json.decodeFromString(ListSerializer(kotlinx.serialization.serializer<String>()), json)
    } catch (e: Exception) {
        emptyList()
    }
}

private fun decodePathReceptions(json: String): List<PathReception> {
    if (isEmptyJsonArray(json)) return emptyList()
    return try {
        // Same pattern as the other decoders: a blank or empty array short-circuits, and any parse
        // failure gives an empty list.
        Json.decodeFromString(ListSerializer(PathReception.serializer()), json)
    } catch (e: Exception) {
        emptyList()
    }
}

private fun decodeRelays(json: String): List<RelayInfo> {
    if (isEmptyJsonArray(json)) return emptyList()
    return try {
        Json.decodeFromString(ListSerializer(RelayInfo.serializer()), json)
    } catch (e: Exception) {
        emptyList()
    }
}
