/*
 * Defines the fixed set of digipeater paths a user can pick, each with wire-order aliases, a
 * numeric hop start code and a badge, plus conversion to AX.25 addresses and lookup by stored name
 * or code.
 */
package chat.ramble.protocol.aprs

/**
 * The path ladder a user may choose for APRS traffic.
 */
enum class AprsPath(
    val label: String,
    /** Wire order: the first entry is transmitted first. */
    val digipeaters: List<String>,
    /** Numeric code identifying the path. */
    val hopStartCode: Int,
    /** The short code shown for the path. */
    val badge: String,
) {
    DIRECT("Direct", emptyList(), hopStartCode = 0, badge = "0"),

    ONE_HOP("1 hop", listOf("WIDE1-1"), hopStartCode = 1, badge = "1"),

    /**
     * Codes do not follow hop count: this one-hop path uses 21, while TWO_HOPS uses 2.
     */
    ONE_HOP_WIDE("1 hop, wide", listOf("WIDE2-1"), hopStartCode = 21, badge = "1W"),

    TWO_HOPS("2 hops", listOf("WIDE1-1", "WIDE2-1"), hopStartCode = 2, badge = "2"),
    ;

    /**
     * The path as AX.25 addresses, optionally followed by the [NO_GATE]
     * sentinel.
     */
    fun addresses(noGate: Boolean = false): List<Ax25Address> =
        (digipeaters + if (noGate) listOf(NO_GATE) else emptyList())
            .map { Ax25Address.parse(it)!! }

    /** The name this path is stored under. */
    val storageValue: String get() = name

    /**
     * parse matches enum names exactly and so round-trips storageValue; fromHopStartCode maps null
     * or an unknown code to null.
     */
    companion object {
        val DEFAULT = TWO_HOPS

        /** Path sentinel asking iGates not to gate the frame. */
        const val NO_GATE = "NOGATE"

        fun parse(stored: String?): AprsPath? = entries.find { it.name == stored }

        /**
         * The path matching a hop start code, or null.
         */
        fun fromHopStartCode(code: Int?): AprsPath? =
            entries.find { code != null && it.hopStartCode == code }
    }
}
