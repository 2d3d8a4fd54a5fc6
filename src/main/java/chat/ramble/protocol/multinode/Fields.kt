/*
 * Parses a protobuf-style message once, sorting each field into a map by wire type: varints,
 * 64/32-bit fixed values, or length-delimited bytes. Accessors then read by field number and fall
 * back to 0, false or empty when a field is absent. If a field number repeats, the later value
 * replaces the earlier one. Fields with other wire types are skipped.
 */
package chat.ramble.protocol.multinode

/** Decoded message fields keyed by field number. */
internal class Fields(b: ByteArray) {
    private val varints = LinkedHashMap<Int, Long>()
    private val fixed = LinkedHashMap<Int, Long>()
    private val lens = LinkedHashMap<Int, ByteArray>()

    init {
        val r = RmnReader(b)
        while (true) {
            val f = r.next()
            // A negative field number means the reader has no more fields.
            if (f < 0) break
            when (r.lastWire) {
                0 -> varints[f] = r.varint()
                1 -> fixed[f] = r.fixed64()
                2 -> lens[f] = r.bytes()
                // 32-bit fixed values are zero-extended into the shared fixed map, so a raw
                // 0xFFFFFFFF reads back as 4294967295.
                5 -> fixed[f] = r.fixed32().toLong() and 0xFFFFFFFFL
                else -> r.skip()
            }
        }
    }

    fun long(f: Int): Long = varints[f] ?: 0L

    fun longOrNull(f: Int): Long? = varints[f]

    /**
     * Only the low 32 bits of the stored varint are kept.
     */
    fun int(f: Int): Int = (varints[f] ?: 0L).toInt()

    fun intOrNull(f: Int): Int? = varints[f]?.toInt()

    /** Zigzag-decoded signed value (proto3 "sint32"). */
    fun sint(f: Int): Int {
        val raw = int(f)
        // Zigzag decoding maps raw 3 to -2 and raw 4 to 2.
        return (raw ushr 1) xor -(raw and 1)
    }

    fun bool(f: Int): Boolean = (varints[f] ?: 0L) != 0L

    fun fixed64(f: Int): Long = fixed[f] ?: 0L

    fun fixed64OrNull(f: Int): Long? = fixed[f]

    fun bytes(f: Int): ByteArray = lens[f] ?: ByteArray(0)

    fun raw(f: Int): ByteArray? = lens[f]

    fun str(f: Int): String = bytes(f).decodeToString()
}
