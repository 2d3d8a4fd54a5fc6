/*
 * Holds a node's identity settings and converts them to and from a tagged field encoding. write
 * emits fields 1 to 5 through an RmnWriter, and read rebuilds an instance from bytes with an
 * RmnReader, skipping tags it does not know. Equality and hashing are overridden so the private
 * key is compared by content.
 */
package chat.ramble.protocol.multinode

/**
 * Node identity: private key, long and short names, node number and hardware model.
 */

data class RmnIdentityConfig(
    val privateKey: ByteArray? = null,
    val longName: String = "",
    val shortName: String = "",
    val nodeNum: Long? = null,
    val hwModel: Int? = null,
) {
    /** Encodes fields 1-5. */
    internal fun write(w: RmnWriter) {
        w.bytes(1, privateKey)
        w.string(2, longName)
        w.string(3, shortName)
        w.optUint(4, nodeNum)
        // hwModel is widened to Long to match optUint, as nodeNum already is.
        w.optUint(5, hwModel?.toLong())
    }

    /**
     * The generated data class equals would compare the ByteArray key by reference, so this
     * version compares its contents instead.
     */
    override fun equals(other: Any?) =
        other is RmnIdentityConfig &&
            privateKey.contentEqualsNullable(other.privateKey) &&
            longName == other.longName &&
            shortName == other.shortName &&
            nodeNum == other.nodeNum &&
            hwModel == other.hwModel

    /**
     * Uses the key's content hash so that instances which are equal under equals also hash alike.
     */
    override fun hashCode() =
        listOf(privateKey?.contentHashCode(), longName, shortName, nodeNum, hwModel).hashCode()

    companion object {
        fun read(b: ByteArray): RmnIdentityConfig {
            var m = RmnIdentityConfig()
            RmnReader(b).let { r ->
                while (true) {
                    // Any negative tag ends the message
                    val tag = r.next()
                    if (tag < 0) break
                    // If a tag appears twice, copy overwrites the earlier value, so the last
                    // occurrence wins.
                    when (tag) {
                        1 -> m = m.copy(privateKey = r.bytes())
                        2 -> m = m.copy(longName = r.string())
                        3 -> m = m.copy(shortName = r.string())
                        4 -> m = m.copy(nodeNum = r.uint32())
                        5 -> m = m.copy(hwModel = r.int())
                        else -> r.skip()
                    }
                }
            }
            return m
        }
    }
}
