/*
 * Holds behaviour settings, serialises them as fields 1 to 7, and parses them back. read starts
 * from the defaults and applies copy for each field it finds. Missing fields therefore keep their
 * defaults, unknown fields are skipped, and a repeated field keeps its last value.
 */
package chat.ramble.protocol.multinode

/** Behaviour tuning settings. */
data class RmnBehaviourConfig(
    val rebroadcast: Boolean = false,
    val defaultHopLimit: Int = 0,
    val nodeinfoIntervalS: Int = 0,
    val advertIntervalS: Int = 0,
    val pathHashSize: Int = 0,
    val defaultFloodScope: String = "",
    val okToMqtt: Boolean = false,
) {
    /**
     * These field numbers must stay in step with the cases in read, or settings will come back as
     * the wrong properties.
     */
    internal fun write(w: RmnWriter) {
        w.bool(1, rebroadcast)
        w.uint(2, defaultHopLimit)
        w.uint(3, nodeinfoIntervalS)
        w.uint(4, advertIntervalS)
        w.uint(5, pathHashSize)
        w.string(6, defaultFloodScope)
        w.bool(7, okToMqtt)
    }

    companion object {
        fun read(b: ByteArray): RmnBehaviourConfig {
            var o = RmnBehaviourConfig()
            val r = RmnReader(b)
            while (true) {
                val f = r.next()
                // The end of the input returns whatever has been accumulated, so an empty array
                // yields all defaults.
                if (f < 0) return o
                when (f) {
                    1 -> o = o.copy(rebroadcast = r.bool())
                    2 -> o = o.copy(defaultHopLimit = r.int())
                    3 -> o = o.copy(nodeinfoIntervalS = r.int())
                    4 -> o = o.copy(advertIntervalS = r.int())
                    5 -> o = o.copy(pathHashSize = r.int())
                    6 -> o = o.copy(defaultFloodScope = r.string())
                    7 -> o = o.copy(okToMqtt = r.bool())
                    else -> r.skip()
                }
            }
        }
    }
}
