package chat.ramble.util

/** A growable sequence of bits, MSB-first appended. */
internal class BitBuffer {
    private val bits = ArrayList<Boolean>()
    val length: Int get() = bits.size

    /** Appends the low [count] bits of [value], most significant first. */
    fun append(value: Int, count: Int) {
        for (i in count - 1 downTo 0) {
            bits.add(((value ushr i) and 1) != 0)
        }
    }

    /** Packs the bits into bytes, MSB-first, zero-padding the tail byte. */
    fun toBytes(): ByteArray {
        val out = ByteArray((bits.size + 7) / 8)
        bits.forEachIndexed { i, bit ->
            if (bit) out[i ushr 3] = (out[i ushr 3].toInt() or (1 shl (7 - (i and 7)))).toByte()
        }
        return out
    }
}
