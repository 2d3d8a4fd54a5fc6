/*
 * Models a validated AX.25 station address and converts it to and from text. The constructor
 * throws on a bad callsign or SSID, while parse returns null for the same faults. text omits a
 * zero SSID, and parse reads that form back.
 */
package chat.ramble.protocol.aprs

/**
 * An AX.25 address: a callsign of up to [MAX_CALL_LENGTH] characters, an SSID
 * in 0..15 and the H bit.
 */
data class Ax25Address(
    val call: String,
    val ssid: Int = 0,
    val hBit: Boolean = false,
) {
    /**
     * Both checks throw IllegalArgumentException.
     */
    init {
        require(isValidCall(call)) { "Invalid AX.25 callsign: $call" }
        require(ssid in 0..15) { "SSID $ssid out of range" }
    }

    /** `CALL` or `CALL-SSID`. */
    val text: String get() = if (ssid == 0) call else "$call-$ssid"

    override fun toString(): String = text

    companion object {
        const val MAX_CALL_LENGTH = 6

        /** 1–6 characters, all `A-Z` or `0-9`. */
        fun isValidCall(call: String): Boolean =
            call.length in 1..MAX_CALL_LENGTH && call.all { it in 'A'..'Z' || it in '0'..'9' }

        /** Parses `CALL` or `CALL-SSID` (case-insensitive), or null if malformed. */
        fun parse(text: String, hBit: Boolean = false): Ax25Address? {
            // Trimming and uppercasing lets " n0call-7 " parse as N0CALL with SSID 7.
            val upper = text.trim().uppercase()
            val dash = upper.indexOf('-')
            val call = if (dash < 0) upper else upper.substring(0, dash)
            // A trailing dash leaves an empty suffix, which toIntOrNull turns into null, so parse
            // returns null.
            val ssid = if (dash < 0) 0 else upper.substring(dash + 1).toIntOrNull() ?: return null
            if (!isValidCall(call) || ssid !in 0..15) return null
            // Reject non-canonical SSID forms that `toIntOrNull()` still accepts
            // (e.g. leading zeros or a sign) by requiring round-trip equality.
            if (dash >= 0 && upper.substring(dash + 1) != ssid.toString()) return null
            // The checks above match init, so this constructor call cannot throw.
            return Ax25Address(call, ssid, hBit)
        }
    }
}
