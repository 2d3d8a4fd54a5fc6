/*
 * Holds an APRS beacon configuration as an immutable data class: a position Source, optional fixed
 * coordinates, an ambiguity level and an optional interval. hasSource derives from the source and
 * coordinates whether any position can be produced.
 */
package chat.ramble.protocol.aprs

/**
 * The APRS position-reporting configuration: where the position comes from and how often it is sent.
 * [hasSource] tells whether a position can be produced at all.
 */
data class AprsBeaconPlan(
    val source: Source,
    /** Fixed coordinate; only counts when [source] is [Source.FIXED]. */
    val fixedLatitude: Double? = null,
    val fixedLongitude: Double? = null,
    /** APRS position ambiguity: 0 = full precision, N = N trailing digits blanked. */
    val ambiguity: Int = 2,
    /** Fixed beacon interval; null when none is set. */
    val intervalMs: Long? = null,
) {
    enum class Source { OFF, PHONE, FIXED }

    /** True when a position can actually be produced (a fixed source requires both coordinates). */
    val hasSource: Boolean
        get() = when (source) {
            Source.OFF -> false
            Source.PHONE -> true
            // A FIXED plan with only latitude set, say 51.5 with a null longitude, reports false.
            Source.FIXED -> fixedLatitude != null && fixedLongitude != null
        }

    companion object {
        val OFF = AprsBeaconPlan(source = Source.OFF)
    }
}
