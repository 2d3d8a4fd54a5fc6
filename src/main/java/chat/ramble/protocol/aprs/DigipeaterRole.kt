/*
 * Classifies a digipeater from two counts of WIDE1 and WIDE2 evidence into wide-area, fill-in or
 * unknown. The label is derived from that kind for display, and is null when nothing can be said.
 */
package chat.ramble.protocol.aprs

/**
 * A digipeater's role, classified from its WIDE1 and WIDE2 counts.
 *
 * - **Wide-area** — at least two WIDE2 counts.
 * - **Fill-in** — at least three WIDE1 counts and no WIDE2 count.
 * - **Unknown** — anything else.
 */
data class DigipeaterRole(val wide1Count: Int, val wide2Count: Int) {

    enum class Kind { WIDE_AREA, FILL_IN, UNKNOWN }

    val kind: Kind
        get() = when {
            // WIDE2 is tested first, so (wide1Count 5, wide2Count 2) is wide-area. (3, 1) is
            // unknown because any WIDE2 count rules out fill-in.
            wide2Count >= 2 -> Kind.WIDE_AREA
            wide1Count >= 3 && wide2Count == 0 -> Kind.FILL_IN
            else -> Kind.UNKNOWN
        }

    /** The UI label, or null when the role is unknown. */
    val label: String?
        get() = when (kind) {
            Kind.WIDE_AREA -> "Wide-area"
            Kind.FILL_IN -> "Fill-in"
            Kind.UNKNOWN -> null
        }
}
