/*
 * Lists the packet kinds an ActivityRecord can carry in packetType.
 */
package chat.ramble.domain.model

/**
 * Transport-agnostic packet types
 */
enum class ActivityType {
    NODE_INFO,
    ADVERT,
    TELEMETRY,
    POSITION,
    TRACEROUTE,
    PING,
    WAYPOINT,
    BEACON,
    DIRECTED_MESSAGE,
    STATUS,
}
