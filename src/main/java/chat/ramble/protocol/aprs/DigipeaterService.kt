/*
 * Scans a frame's digipeater path for station calls that are directly followed by a WIDE1–WIDE7
 * element. It yields one Evidence per match, which callers can tally. Only the part of the path
 * the H-bits mark as already repeated is searched.
 */
package chat.ramble.protocol.aprs

/**
 * Recognising stations *providing a digipeating service* in a path: a station call directly followed by
 * a `WIDEn` element.
 */
object DigipeaterService {

    /**
     * One piece of service evidence from a path: the digipeater [callSsid] was followed in the path by
     * `WIDE[wideLevel]`.
     */
    data class Evidence(val callSsid: String, val wideLevel: Int)

    /**
     * Every attribution offered by [digipeaters], looking only at the addresses up to and including the
     * last one with the H-bit set.
     */
    fun of(digipeaters: List<Ax25Address>): List<Evidence> {
        val lastUsed: Int = digipeaters.indexOfLast { it.hBit }
        val heard = mutableListOf<Evidence>()
        /**
         * With no H-bit set, lastUsed is -1 and the range is empty, so the result is empty.
         */
        for (index in 0..lastUsed) {
            val alias = digipeaters[index]
            // Only a station call, not an alias, can be credited.
            if (!HeardPath.isAlias(alias)) {
                // The following element may lie past lastUsed. For example, in the path "station*,
                // WIDE2-1", the station is credited with level 2, because matching is done on the
                // call alone and ignores the SSID.
                digipeaters.getOrNull(index + 1)?.let { behind ->
                    WIDE.matchEntire(behind.call)?.let { heard += Evidence(alias.text, it.groupValues[1].toInt()) }
                }
            }
        }
        return heard
    }

    /** Whole-call match of `WIDE1` … `WIDE7`, capturing the level. */
    private val WIDE = Regex("^WIDE([1-7])$")
}
