/*
 * Holds one activity event of any transport, including routing, signal and relay details. The
 * payload is decoded from payloadJson lazily, at most once per instance. A null payloadJson or any
 * decode exception yields null rather than throwing.
 */
package chat.ramble.domain.model

import kotlinx.serialization.json.Json

/**
 * Activity events across all transport protocols
 */
data class ActivityRecord(
    val id: String,
    val nodeId: String,
    val channelId: String? = null,
    val fromContactId: String?,
    val packetType: ActivityType,
    val timestampMs: Long,
    val routeData: String? = null,
    val routeBackData: String? = null,
    val routeBackPaths: List<TraceReturnPath> = emptyList(),
    val hopStart: Int? = null,
    val hopLimit: Int? = null,
    val rxSnr: Float? = null,
    val targetSnr: Float? = null,
    val roundTripMs: Long? = null,
    val relayNodeId: String? = null,
    val relays: List<RelayInfo> = emptyList(),
    val payloadJson: String? = null,
    val isOutgoing: Boolean = false,
    val isDirectedToUser: Boolean = false,
) {
    /**
     * Declared in the body, so payload is left out of the data class's equals, hashCode, toString
     * and copy.
     */
    val payload: ActivityPayload? by lazy {
        payloadJson?.let {
            try {
                Json.decodeFromString<ActivityPayload>(it)
            } catch (_: Exception) {
                null
            }
        }
    }
}
