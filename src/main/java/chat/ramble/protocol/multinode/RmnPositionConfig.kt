/*
 * Holds position-sharing settings and round-trips them through the tagged wire format, with
 * matching field numbers in write and read. Any field missing from the input keeps the same
 * default as the constructor.
 */
package chat.ramble.protocol.multinode

data class RmnPositionConfig(
    val mode: RmnPositionMode = RmnPositionMode.OFF,
    val latE7: Int = 0,
    val lonE7: Int = 0,
    val altM: Int = 0,
    val broadcastIntervalS: Int = 0,
    val smartBroadcast: Boolean = false,
) {
    internal fun write(w: RmnWriter) {
        w.uint(1, mode.wire)
        // Coordinates and altitude can be negative, so they go out as sint and come back through
        // r.sint.
        w.sint(2, latE7)
        w.sint(3, lonE7)
        w.sint(4, altM)
        w.uint(5, broadcastIntervalS)
        w.bool(6, smartBroadcast)
    }

    companion object {
        fun read(b: Bytes): RmnPositionConfig {
            var mode = RmnPositionMode.OFF
            var latE7 = 0
            var lonE7 = 0
            var altM = 0
            var interval = 0
            var smart = false
            val r = RmnReader(b)
            while (true) {
                val tag = r.next()
                if (tag < 0) break
                when (tag) {
                    // An unknown mode number falls back to OFF rather than failing.
                    1 -> mode = RmnPositionMode.of(r.int())
                    2 -> latE7 = r.sint()
                    3 -> lonE7 = r.sint()
                    4 -> altM = r.sint()
                    5 -> interval = r.int()
                    6 -> smart = r.bool()
                    else -> r.skip()
                }
            }
            return RmnPositionConfig(mode, latE7, lonE7, altM, interval, smart)
        }
    }
}
