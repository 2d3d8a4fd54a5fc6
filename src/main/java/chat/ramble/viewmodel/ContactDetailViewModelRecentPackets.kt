/*
 * Builds the recent-activity rows for a contact by turning activity records and messages into
 * PacketSummary rows, then merging and trimming them. Records get a fixed kind label, an optional
 * trace hop count and a channel-plus-hops detail. Messages get their body, path and either a
 * MeshCore scope chip or a hop label. Both kinds resolve channel names through channelName before
 * the merged list is sorted by timestamp.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.ConversationKeys
import chat.ramble.domain.model.MeshCoreScope
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PacketSummary
import chat.ramble.domain.model.hopsLabel
import chat.ramble.domain.model.packetDetail

/**
 * Merge the ten latest persisted [ActivityRecord]s (adverts, pings, traces, …) with the
 * [Message]s, newest first, capped to five rows.
 */
internal suspend fun recentPackets(
    records: List<ActivityRecord>,
    messages: List<Message>,
    channelNames: Map<String, String>,
    protocol: NodeProtocol,
): List<PacketSummary> = buildList {
    // Only the first ten records, in the order given, are used; with ten records and three
    // messages, thirteen rows are sorted and five are kept.
    for (record in records.take(10)) {
        add(
            PacketSummary(
                id = record.id,
                timestampMs = record.timestampMs,
                typeName = when (record.packetType) {
                    ActivityType.NODE_INFO -> "Node Info"
                    ActivityType.ADVERT -> "Advert"
                    ActivityType.TELEMETRY -> "Telemetry"
                    ActivityType.POSITION -> "Position"
                    // The "meshcore-trace:" id prefix separates MeshCore traces from other
                    // traceroutes; the same test decides whether a hop-count content label is
                    // added.
                    ActivityType.TRACEROUTE -> if (record.id.startsWith("meshcore-trace:")) {
                        "Trace"
                    } else {
                        "Traceroute"
                    }

                    ActivityType.PING -> "Ping"
                    ActivityType.WAYPOINT -> "Object"
                    ActivityType.BEACON -> "Beacon"
                    ActivityType.DIRECTED_MESSAGE -> "Directed message"
                    ActivityType.STATUS -> "Status"
                },
                body = if (
                    record.packetType == ActivityType.TRACEROUTE &&
                    record.id.startsWith("meshcore-trace:")
                ) {
                    // Only MeshCore trace records carry content text; every other record leaves
                    // contentLabel null.
                    traceHopCountLabel(record)
                } else {
                    null
                },
                pathNodeIds = emptyList(),
                isMessage = false,
                detail = packetDetail(
                    channelName(
                        map = channelNames,
                        channelId = record.channelId,
                    ),
                    if (protocol == NodeProtocol.MESHCORE) {
                        // MeshCore records get no hop figure. For other protocols a missing
                        // hopStart or hopLimit gives null, and so does a negative difference: 7
                        // and 4 give 3, but 3 and 5 give -2, which is dropped.
                        null
                    } else {
                        // Hops travelled = initial hop budget minus what was left on arrival.
                        hopsLabel(
                            record.hopStart
                                ?.let { start -> record.hopLimit?.let { limit -> start - limit } }
                                ?.takeIf { it >= 0 },
                        )
                    },
                ),
            ),
        )
    }
    // Messages are not capped before the merge, so all of them compete with the records for the
    // five kept rows.
    for (message in messages) {
        add(
            PacketSummary(
                id = message.id,
                timestampMs = message.timestampMs,
                typeName = if (message.dmContactId != null) "DM" else "Text",
                body = message.body,
                pathNodeIds = message.pathNodeIds,
                isMessage = true,
                detail = packetDetail(
                    channelName(map = channelNames, channelId = message.channelId),
                    if (protocol == NodeProtocol.MESHCORE) {
                        // MeshCore messages show their scope chip in place of a hop count.
                        MeshCoreScope.chipLabel(message.meshcoreScope)
                    } else {
                        hopsLabel(message.hops)
                    },
                ),
            ),
        )
    }
}.sortedByDescending(PacketSummary::timestampMs).take(5)

/**
 * Maps a channel or conversation id to its display name; a null id gives null.
 */
private fun channelName(map: Map<String, String>, channelId: String?): String? {
    channelId ?: return null
    // When channelIdOf returns null, the raw id is used as the lookup key.
    return map[ConversationKeys.channelIdOf(channelId) ?: channelId]
}
