/*
 * Pairs each tier with the integer used on the wire.
 */
package chat.ramble.protocol.multinode

/**
 * Tier with its wire value; unknown wire values map to [PACKETS].
 */
enum class RmnTier(val wire: Int) {
    MESSAGES(0),
    PACKETS(1);

    companion object {
        /**
         * For example, of(0) gives MESSAGES and of(7) gives PACKETS.
         */
        fun of(v: Int) = entries.firstOrNull { it.wire == v } ?: PACKETS
    }
}
