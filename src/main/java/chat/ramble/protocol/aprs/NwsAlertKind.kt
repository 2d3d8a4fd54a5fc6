/*
 * Maps the suffix of an NWS-* addressee to an alert kind through `of`, and gives a label word
 * through noun for the three alert levels only.
 */
package chat.ramble.protocol.aprs

/**
 * The APRS NWS client suffix classifying a weather alert.
 */
enum class NwsAlertKind {
    /** `NWS-WARN` - ongoing hazard. */
    WARNING,
    /** `NWS-WATCH` - conditions favourable; stand by. */
    WATCH,
    /** `NWS-ADVIS` - lower-level advisory. */
    ADVISORY,
    /** `NWS-CANCL` - prior alerts cancelled. */
    CANCELLED,
    /** `NWS-TEST` - a test message. */
    TEST,
    /** Anything unrecognized. */
    OTHER,
    /**
     * The semicolon ends the entry list so members can follow.
     */
    ;

    /** The word naming this kind in a label; null for kinds without one. */
    val noun: String? get() = when (this) {
        WARNING -> "Warning"
        WATCH -> "Watch"
        ADVISORY -> "Advisory"
        // These kinds get no label word, so callers must handle null.
        CANCELLED, TEST, OTHER -> null
    }

    /**
     * Suffix matching ignores case, so "warn" gives WARNING; an empty or unknown suffix gives
     * OTHER.
     */
    companion object {
        /** Classify from the NWS-* suffix, case-insensitively. */
        fun of(suffix: String): NwsAlertKind = when (suffix.uppercase()) {
            "WARN" -> WARNING
            "WATCH" -> WATCH
            "ADVIS" -> ADVISORY
            "CANCL" -> CANCELLED
            "TEST" -> TEST
            else -> OTHER
        }
    }
}
