/*
 * Immutable record of one activity that ties a node, an optional channel and sender to a packet
 * type and timestamp. It carries optional route, hop, SNR and round-trip data, plus JSON text
 * columns.
 */
package chat.ramble.db

data class ActivityEntity(
    val id: String,
    val nodeId: String,
    val channelId: String?,
    val fromContactId: String?,
    val packetType: String,
    val timestampMs: Long,
    val routeData: String?,
    val routeBackData: String?,
    val hopStart: Long?,
    val hopLimit: Long?,
    val rxSnr: Double?,
    val targetSnr: Double?,
    val roundTripMs: Long?,
    val relayNodeId: String?,
    val payloadJson: String?,
    val relaysJson: String?,
    /** Flag stored as 0/1. */
    val isOutgoing: Long,
    /** Flag stored as 0/1. */
    val isDirectedToUser: Long,
    val routeBackPathsJson: String?,
)
