/*
 * Holds one channel with its secret bytes and encodes it as five numbered fields. read decodes
 * those fields into a default channel, updating it one field at a time. A data class compares
 * arrays by reference, so equality, hashing and printing are overridden to use the secret's
 * contents.
 */
package chat.ramble.protocol.multinode

import java.util.Arrays

data class RmnChannel(
    val index: Int,
    val name: String,
    val secret: ByteArray,
    val primary: Boolean = false,
    val positionPrecisionBits: Int = 0,
) {
    /**
     * Two channels whose separate arrays hold the same bytes count as equal.
     */
    override fun equals(other: Any?) = other is RmnChannel && index == other.index && name == other.name &&
        secret.contentEquals(other.secret) && primary == other.primary &&
        positionPrecisionBits == other.positionPrecisionBits
    /**
     * Hashes the secret by its content so that equal channels get the same hash.
     */
    override fun hashCode() = listOf(index, name, secret.contentHashCode(), primary, positionPrecisionBits).hashCode()
    override fun toString() = "RmnChannel(index=$index, name=$name, secret=${Arrays.toString(secret)}, primary=" +
        "$primary, positionPrecisionBits=$positionPrecisionBits)"

    internal fun write(w: RmnWriter) {
        w.uint(1, index); w.string(2, name); w.bytes(3, secret)
        w.bool(4, primary); w.uint(5, positionPrecisionBits)
    }

    companion object {
        fun read(b: ByteArray): RmnChannel {
            var c = RmnChannel(0, "", ByteArray(0))
            val r = RmnReader(b)
            while (true) {
                // Unrecognised field numbers are skipped, and a repeated field keeps its last
                // value.
                val f = r.next(); if (f < 0) break
                when (f) {
                    1 -> c = c.copy(index = r.int())
                    2 -> c = c.copy(name = r.string())
                    3 -> c = c.copy(secret = r.bytes())
                    4 -> c = c.copy(primary = r.bool())
                    5 -> c = c.copy(positionPrecisionBits = r.int())
                    else -> r.skip()
                }
            }
            return c
        }
    }
}
