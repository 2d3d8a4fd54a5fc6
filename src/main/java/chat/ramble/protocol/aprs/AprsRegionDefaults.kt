/*
 * Validates user-entered APRS settings: frequency text in MHz is parsed, scaled to hertz, and
 * accepted only inside the 2 m or 70 cm span.
 */
package chat.ramble.protocol.aprs

/**
 * The APRS operating envelope and frequency parsing, kept out of [AprsRegion] so the region enum
 * stays just a list of named presets.
 */
object AprsRegionDefaults {
    const val DEFAULT_BAUD = 1200

    /** The baud rates we will offer. */
    val BAUD_RATES = listOf(1200, 9600)

    /** The span APRS frequencies may lie in: 2 metres and 70 cm. */
    val ALLOWED_RANGES_HZ: List<LongRange> = listOf(
        144_000_000L..148_000_000L,
        420_000_000L..450_000_000L,
    )

    /**
     * Range bounds are inclusive, so exactly 148_000_000 is allowed.
     */
    fun isAllowedFrequency(hz: Long): Boolean =
        ALLOWED_RANGES_HZ.any { hz in it }

    /** The frequency the user typed, converted from MHz to Hz — or `null` when it does not parse
     * or lies outside [ALLOWED_RANGES_HZ].
     */
    fun parseFrequencyMhz(text: String): Long? {
        val mhz = text.trim().toDoubleOrNull() ?: return null
        // Rounding to the nearest hertz makes "144.39" give 144_390_000 even if the double product
        // lands a fraction off.
        val hz = Math.rint(mhz * 1_000_000).toLong()
        // An out-of-range value such as "150" returns null, just as unparseable text does.
        return hz.takeIf { isAllowedFrequency(it) }
    }

    fun isValidBaud(baud: Int): Boolean = baud in BAUD_RATES
}
