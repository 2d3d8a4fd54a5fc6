/*
 * Maps NWS alert event labels onto a small fixed set of hazard groups using case-insensitive
 * substring tests, with GENERAL as the fallback when no keyword matches.
 */
package chat.ramble.protocol.aprs

/**
 * Broad hazard grouping, derived from the free-text NWS `event` label by
 * matching on the words NWS uses.
 */
enum class NwsHazard {
    TORNADO, THUNDERSTORM, TROPICAL, FLOOD, WINTER, FROST, HEAT, WIND, FOG, FIRE, GENERAL;

    companion object {
        /** Classify an NWS free-text event label (e.g. "Tornado Warning"). */
        fun of(event: String): NwsHazard {
            // Uppercasing lets lowercase or mixed-case labels match the uppercase keywords.
            val e = event.uppercase()
            // The first matching branch wins, so order matters: "Tropical Storm Wind Warning"
            // becomes TROPICAL rather than WIND, and "Wind Chill Advisory" reaches WINTER before
            // the WIND test.
            return when {
                "TORN" in e -> TORNADO
                "HURR" in e || "TROP" in e -> TROPICAL
                "TSTM" in e || "THUNDER" in e -> THUNDERSTORM
                "FLOOD" in e || "FLD" in e -> FLOOD
                "FROST" in e || "FREEZE" in e -> FROST
                "WINTER" in e || "SNOW" in e || "BLIZZ" in e || "ICE" in e ||
                    "SLEET" in e || "WIND CHILL" in e.replace('_', ' ') -> WINTER
                "HEAT" in e -> HEAT
                "WIND" in e || "GALE" in e -> WIND
                "FOG" in e -> FOG
                // "Red flag" is the NWS fire-weather advisory/warning wording.
                "FIRE" in e || "RED FLAG" in e.replace('_', ' ') -> FIRE
                else -> GENERAL
            }
        }
    }
}
