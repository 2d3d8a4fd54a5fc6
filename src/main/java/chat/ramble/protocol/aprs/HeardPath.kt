/*
 * Turns the digipeater list of a received AX.25 frame into a HeardPath: the calls that relayed it
 * and a hop count. `of` cuts the list at the last H-bit, then classifies each entry through
 * isAlias and isHopAlias against the marker set, the bare alias set and the numbered and regional
 * regexes. Only each address's hBit, call and text are read.
 */
package chat.ramble.protocol.aprs

/**
 * The digipeater path a station's packet was heard over, derived from the H-bits of
 * its digipeater list.
 *
 * [via] lists the real digis that relayed it, aliases and markers left out. [hops]
 * counts the intermediate relays, hop aliases included: `SJPRW,CAMP*,WIDE2*` is two hops.
 */
data class HeardPath(val via: List<String>, val hops: Int) {

    /** Heard direct: no intermediate relay touched it. */
    val isDirect: Boolean get() = hops == 0

    /** The last digi in [via]; null when [via] is empty. */
    val lastVia: String?
        get() = via.lastOrNull()

    companion object {
        /** `WIDE1`..`WIDE7` and `TRACE1`..`TRACE7`. */
        private val NUMBERED_ALIAS = Regex("^(WIDE|TRACE)[1-7]$")

        /** Bare alias forms, numberless. */
        private val HOP_ALIASES = setOf("WIDE", "TRACE", "RELAY", "ECHO", "GATE")

        /** Not relay hops but transport markers: internet origin, no-gate, RF-only. */
        private val MARKERS = setOf("TCPIP", "TCPXX", "NOGATE", "RFONLY")

        /** Region aliases: two letters and a digit 1-7, e.g. "AB3". */
        private val REGION_ALIAS = Regex("^[A-Z]{2}[1-7]$")

        /**
         * Builds the heard path from the digipeaters up to and including the last one
         * with its H-bit set. A real digi is listed and counts one hop; a marker counts
         * none; a hop alias counts one hop when it comes first or follows another alias.
         */
        fun of(digipeaters: List<Ax25Address>): HeardPath {
            // indexOfLast gives -1 when no H-bit is set, so take(0) is empty and the result is
            // HeardPath([], 0), heard direct.
            val last = digipeaters.indexOfLast { it.hBit }
            // Entries after the last H-bit have not relayed the packet yet and are ignored.
            val viaHops = digipeaters.take(last + 1)
            val via = mutableListOf<String>()
            var hops = 0
            viaHops.forEachIndexed { i, digi ->
                if (!isAlias(digi)) {
                    // via keeps text while every alias test uses call.
                    via += digi.text
                    hops++
                    return@forEachIndexed
                }
                // Markers are aliases to isAlias, so a hop alias right after a marker still counts
                // a hop at the next line.
                if (!isHopAlias(digi)) return@forEachIndexed // markers burn no hops
                // A hop alias after a real digi adds nothing because that digi already counted the
                // hop: for SJPRW,CAMP*,WIDE2* the two real digis give 2 and WIDE2 adds none.
                if (i == 0 || isAlias(viaHops[i - 1])) hops++
            }
            return HeardPath(via, hops)
        }

        /** True for a transport marker or a relay-hop alias, i.e. not a real digi call. */
        fun isAlias(digi: Ax25Address): Boolean =
            digi.call in MARKERS || isHopAlias(digi)

        /** A relay-hop alias: bare, numbered or regional. */
        private fun isHopAlias(digi: Ax25Address): Boolean =
            digi.call in HOP_ALIASES ||
                NUMBERED_ALIAS.matches(digi.call) ||
                REGION_ALIAS.matches(digi.call)
    }
}
