/*
 * Groups a slot's optional radio, identity, behaviour, channel, position and watched-hash settings
 * and encodes them as nested tagged messages. An absent part is left out on write and stays null
 * on read. The channel list and watchedHashes share sub-message 4, which holds one tag-1 entry per
 * channel plus one tag-2 byte blob.
 */
package chat.ramble.protocol.multinode

/**
 * Slot's RF + identity + behaviour + channel set.
 */
data class RmnSlotConfig(
    val radio: RmnRadioConfig? = null,
    val identity: RmnIdentityConfig? = null,
    val behaviour: RmnBehaviourConfig? = null,
    val channels: List<RmnChannel>? = null,
    val position: RmnPositionConfig? = null,
    val watchedHashes: ByteArray? = null,
) {
    internal fun write(w: RmnWriter) {
        radio?.let { w.message(1) { it.write(this) } }
        identity?.let { w.message(2) { it.write(this) } }
        behaviour?.let { w.message(3) { it.write(this) } }
        // watchedHashes is written only inside this sub-message, so it is dropped from the output
        // whenever channels is null, even if it is set.
        channels?.let { list ->
            w.message(4) {
                list.forEach { ch -> message(1) { ch.write(this) } }
                watchedHashes?.let { h -> bytes(2, h) }
            }
        }
        position?.let { w.message(5) { it.write(this) } }
    }

    companion object {
        fun read(b: ByteArray): RmnSlotConfig {
            // Starts from an all-null config and copies in each part as its tag arrives. A later
            // duplicate tag replaces the earlier part.
            var s = RmnSlotConfig()
            val r = RmnReader(b)
            while (true) {
                val n = r.next()
                if (n < 0) break
                when (n) {
                    1 -> s = s.copy(radio = RmnRadioConfig.read(r.bytes()))
                    2 -> s = s.copy(identity = RmnIdentityConfig.read(r.bytes()))
                    3 -> s = s.copy(behaviour = RmnBehaviourConfig.read(r.bytes()))
                    4 -> {
                        val sub = RmnReader(r.bytes())
                        val list = ArrayList<RmnChannel>()
                        var hashes: ByteArray? = null
                        while (true) {
                            val subN = sub.next()
                            if (subN < 0) break
                            when (subN) {
                                1 -> list += RmnChannel.read(sub.bytes())
                                2 -> hashes = sub.bytes()
                                else -> sub.skip()
                            }
                        }
                        // After a tag-4 block, channels is never null; it is an empty list if the
                        // block held no entries. watchedHashes stays null when tag 2 was absent.
                        s = s.copy(channels = list, watchedHashes = hashes)
                    }
                    5 -> s = s.copy(position = RmnPositionConfig.read(r.bytes()))
                    else -> r.skip()
                }
            }
            return s
        }
    }

    // ByteArray fields break default data-class equality; provide an
    // explicit one.
    override fun equals(other: Any?): Boolean {
        if (other !is RmnSlotConfig) return false
        return radio == other.radio
            && identity == other.identity
            && behaviour == other.behaviour
            && channels == other.channels
            && position == other.position
            && watchedHashes.contentEqualsNullable(other.watchedHashes)
    }

    override fun hashCode(): Int {
        // watchedHashes is hashed by content, so equal array contents give equal hashes.
        return listOf(radio, identity, behaviour, channels, position, watchedHashes?.contentHashCode()).hashCode()
    }

    override fun toString(): String {
        return "RmnSlotConfig(radio=$radio, identity=$identity, behaviour=$behaviour, channels=$channels" +
            ", position=$position, watchedHashes=${watchedHashes.contentToString()})"
    }
}
