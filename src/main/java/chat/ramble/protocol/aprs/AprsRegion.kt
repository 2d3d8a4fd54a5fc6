/*
 * Lists APRS frequency presets by region with display labels, and maps a frequency back to its
 * preset by exact match.
 */
package chat.ramble.protocol.aprs

/**
 * The regional 2-metre frequencies APRS operates on, shipped as presets so the user does not
 * have to recall the frequency for their country.
 */
enum class AprsRegion(val label: String, val frequencyHz: Long) {
    /**
     * Frequencies are in hertz, so 144_390_000 is 144.390 MHz.
     */
    NORTH_AMERICA("North America", 144_390_000),
    EUROPE_AFRICA("Europe and Africa", 144_800_000),
    AUSTRALIA("Australia", 145_175_000),
    NEW_ZEALAND("New Zealand", 144_575_000),
    JAPAN("Japan", 144_640_000),
    ARGENTINA_CHILE_URUGUAY("Argentina, Chile, Uruguay", 144_930_000),
    BRAZIL("Brazil", 145_570_000),
    THAILAND("Thailand", 145_525_000);

    /** Every preset runs at 1200 baud. */
    val baud: Int
        get() = AprsRegionDefaults.DEFAULT_BAUD

    /**
     * forFrequency compares whole hertz, so 144_390_001 or a null frequency gives null instead of
     * the nearest preset.
     */
    companion object {
        val DEFAULT = NORTH_AMERICA

        /** The preset matching [frequencyHz], if any. */
        fun forFrequency(frequencyHz: Long?): AprsRegion? =
            entries.firstOrNull { it.frequencyHz == frequencyHz }
    }
}
