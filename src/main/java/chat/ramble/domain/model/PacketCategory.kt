/*
 * Classifies mesh packets into display categories from three sources: stored names, stored
 * ActivityType values and Meshtastic port numbers. Each source falls back to OTHER when no
 * category fits. It also fixes the start of the packet-history window in local time.
 */
package chat.ramble.domain.model

import chat.ramble.util.startOfLocalDayMs

/**
 * How the app categorizes a mesh packet, with a display [label].
 */
enum class PacketCategory(val label: String) {
    MESSAGE("Message"),
    NODE_INFO("Node Info"),
    ADVERT("Advert"),
    POSITION("Position"),
    TELEMETRY("Telemetry"),
    TRACEROUTE("Traceroute"),
    ENCRYPTED("Encrypted"),
    OTHER("Other");

    companion object {
        /**
         * Matches the enum constant name, not the label, so "NODE_INFO" parses but "Node Info" or
         * any unknown string gives OTHER.
         */
        fun parse(name: String): PacketCategory =
            entries.find { it.name == name } ?: OTHER

        /** Maps a stored [ActivityType] to its closest category. */
        fun of(type: ActivityType): PacketCategory = when (type) {
            ActivityType.DIRECTED_MESSAGE -> MESSAGE
            ActivityType.NODE_INFO -> NODE_INFO
            ActivityType.ADVERT -> ADVERT
            ActivityType.POSITION -> POSITION
            ActivityType.TELEMETRY -> TELEMETRY
            ActivityType.TRACEROUTE -> TRACEROUTE
            ActivityType.WAYPOINT,
            ActivityType.BEACON,
            ActivityType.STATUS,
            ActivityType.PING -> OTHER
        }

        /**
         * Maps a Meshtastic MeshPacket `portnum` to a category, or [ENCRYPTED] when there is
         * no port number.
         */
        fun ofMeshtasticPort(portnum: Int?): PacketCategory = when (portnum) {
            1, 7 -> MESSAGE          // TEXT_MESSAGE_APP, TEXT_MESSAGE_COMPRESSED_APP
            3 -> POSITION            // POSITION_APP
            4 -> NODE_INFO           // NODEINFO_APP
            67 -> TELEMETRY          // TELEMETRY_APP
            70 -> TRACEROUTE         // TRACEROUTE_APP
            // Any listed or unlisted port number, including 0, is a decoded packet; only a missing
            // port counts as encrypted, and every unlisted port falls to OTHER.
            null -> ENCRYPTED
            else -> OTHER
        }
    }
}

/**
 * The oldest local-day boundary (epoch ms) kept in packet history at [nowMs] time: the
 * local midnight 13 days before the start of the current day.
 */
fun packetHistoryStartMs(nowMs: Long): Long {
    // Noon of the current day minus 13 days lands mid-day, so a one-hour DST shift cannot cross a
    // midnight. Snapping that instant gives a window of 14 local days, including today.
    val startOfDay = startOfLocalDayMs(nowMs)
    // Go back via noon so the result snaps to the right local midnight across DST shifts.
    return startOfLocalDayMs(startOfDay + 86_400_000L / 2 - 13 * 86_400_000L)
}
