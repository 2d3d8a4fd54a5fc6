/*
 * Holds a companion node's policy for which discovered node types it adds to its contacts on its
 * own, plus a hop limit, and converts it to and from the firmware's bitmask and hop count. The
 * bitmask getter ORs one flag for each enabled type, and fromWire tests each flag back. The
 * with-methods return copies, so a caller can toggle one type without affecting the others. For
 * example, enabling only companions and sensors gives 0x02 or 0x10 = 0x12.
 */
package chat.ramble.protocol.meshcore

import kotlin.ranges.coerceIn

/**
 * A companion node's auto-add contact policy — which discovered node types it pulls
 * into its contact list on its own, and within how many hops.
 */
data class MeshCoreAutoAdd(
    val overwriteOldest: Boolean = false,
    val companions: Boolean = true,
    val repeaters: Boolean = false,
    val roomServers: Boolean = false,
    val sensors: Boolean = false,
    /** Hop limit for auto-added contacts, 0..[MAX_HOPS_LIMIT]. */
    val maxHops: Int = 0,
) {
    /** The firmware bitmask (bit 0 overwrite-oldest, 1 companions, 2 repeaters,
     * 3 room servers, 4 sensors). */
    val bitmask: Int
        get() = (if (overwriteOldest) BIT_OVERWRITE_OLDEST else 0) or
            (if (companions) BIT_COMPANIONS else 0) or
            (if (repeaters) BIT_REPEATERS else 0) or
            (if (roomServers) BIT_ROOM_SERVERS else 0) or
            (if (sensors) BIT_SENSORS else 0)

    /** A copy of this config with the companions type set to [enabled]. */
    fun withCompanions(enabled: Boolean): MeshCoreAutoAdd = copy(companions = enabled)

    /** A copy of this config with the repeaters type set to [enabled]. */
    fun withRepeaters(enabled: Boolean): MeshCoreAutoAdd = copy(repeaters = enabled)

    /** A copy of this config with the room servers type set to [enabled]. */
    fun withRoomServers(enabled: Boolean): MeshCoreAutoAdd = copy(roomServers = enabled)

    /** A copy of this config with the sensors type set to [enabled]. */
    fun withSensors(enabled: Boolean): MeshCoreAutoAdd = copy(sensors = enabled)

    /** A copy of this config with the overwrite-oldest behaviour set to [enabled]. */
    fun withOverwriteOldest(enabled: Boolean): MeshCoreAutoAdd = copy(overwriteOldest = enabled)

    /**
     * The flags are separate powers of two, so each one round-trips on its own. fromWire ignores
     * any bits above 0x10 in a reported mask. It clamps maxHops into 0..64, so 100 becomes 64 and
     * -1 becomes 0.
     */
    companion object {
        const val BIT_OVERWRITE_OLDEST = 0x01
        const val BIT_COMPANIONS = 0x02
        const val BIT_REPEATERS = 0x04
        const val BIT_ROOM_SERVERS = 0x08
        const val BIT_SENSORS = 0x10

        /** Highest hop count kept by [fromWire]. */
        const val MAX_HOPS_LIMIT = 64

        /** Build the config a node reported ([bitmask] and [maxHops]).
         * Hops are clamped to 0..[MAX_HOPS_LIMIT]. */
        fun fromWire(bitmask: Int, maxHops: Int): MeshCoreAutoAdd = MeshCoreAutoAdd(
            overwriteOldest = bitmask and BIT_OVERWRITE_OLDEST != 0,
            companions = bitmask and BIT_COMPANIONS != 0,
            repeaters = bitmask and BIT_REPEATERS != 0,
            roomServers = bitmask and BIT_ROOM_SERVERS != 0,
            sensors = bitmask and BIT_SENSORS != 0,
            maxHops = maxHops.coerceIn(0, MAX_HOPS_LIMIT),
        )
    }
}
