/*
 * Holds the operator's APRS station settings as an immutable value, and supplies the fixed choice
 * lists and labels that a setup screen reads. The constructor rejects an out-of-range SSID or
 * ambiguity, so every instance carries an SSID in 0..15 and an ambiguity in 0..4. The companion's
 * helpers are pure lookups keyed by those same values. suggestedSymbol and ssidHint map one SSID
 * to a default symbol and to hint text, AMBIGUITY_LABELS is indexed directly by ambiguity, and
 * beaconIntervalLabel formats entries of BEACON_INTERVALS_S.
 */
package chat.ramble.domain.model

import chat.ramble.protocol.aprs.AprsSymbol

/**
 * The operator's own APRS station: the SSID appended to the callsign
 * (`CALL-SSID`), its map symbol, and the positional-ambiguity / beaconing
 * settings.
 */
data class AprsStation(
    val identityId: String,
    /** APRS SSID 0..15; the full station callsign is `<callsign>-<ssid>`. */
    val ssid: Int,
    /** Map symbol the station broadcasts. */
    val symbol: AprsSymbol,
    val beaconMode: AprsBeaconMode = AprsBeaconMode.OFF,
    /** When non-null, beacon this fixed position instead of the device GPS fix.
     *  `null` = track GPS. */
    val fixedLatE7: Int? = null,
    val fixedLonE7: Int? = null,
    /** APRS positional ambiguity 0..4 (0 = exact, see [AMBIGUITY_LABELS]). */
    val ambiguity: Int = DEFAULT_AMBIGUITY,
    /** Minimum seconds between own beacons; 0 = only on demand
     *  (picker: [BEACON_INTERVALS_S]). */
    val beaconIntervalS: Int? = null,
    /** Free-text status carried in each beacon. */
    val statusText: String = "",
    /** APRS destination/tocall "software version" token. */
    val tocall: String = DEFAULT_TOCALL,
    val noGate: Boolean = false,
) {
    /**
     * Validation runs on every construction, including copy(). An invalid ssid or ambiguity
     * therefore throws IllegalArgumentException instead of producing a stored value.
     */
    init {
        require(ssid in 0..15) { "SSID $ssid out of range" }
        require(ambiguity in 0..4) { "Ambiguity $ambiguity out of range" }
    }

    companion object {
        const val DEFAULT_TOCALL = "APZRMB"
        /**
         * Two selects the third AMBIGUITY_LABELS entry, "About 1.9 km".
         */
        const val DEFAULT_AMBIGUITY = 2

        /** Default map symbol suggested for an SSID. */
        fun suggestedSymbol(ssid: Int): AprsSymbol = when (ssid) {
            // SSIDs 6, 10 and 12, and any value outside 0..15, have no case of their own. They
            // fall to the else branch, which gives the same '/' '[' symbol as the handheld and
            // additional-station cases.
            0 -> AprsSymbol('/', '-')   // fixed: house QTH
            1, 2, 3, 4, 15 -> AprsSymbol('/', '[') // general additional: jogger
            5 -> AprsSymbol('/', '$')   // phone
            7 -> AprsSymbol('/', '[')   // handheld: jogger
            8 -> AprsSymbol('/', 's')   // boat: ship
            9 -> AprsSymbol('/', '>')   // mobile: car
            11 -> AprsSymbol('/', 'O')  // balloon
            13 -> AprsSymbol('/', '_')  // WX station
            14 -> AprsSymbol('/', 'k')  // truck
            else -> AprsSymbol('/', '[')
        }

        /** Ambiguity 0..4 → the blurred radius, for the setup screen. */
        val AMBIGUITY_LABELS: List<String> = listOf(
            "Exact (about 18 m)",
            "About 185 m",
            "About 1.9 km",
            "About 19 km",
            "About 111 km",
        )

        /** Minimum-interval picker steps (seconds); 0 = on demand only. */
        val BEACON_INTERVALS_S: List<Int> = listOf(0, 600, 1_200, 1_800, 3_600)

        /**
         * Whole minutes come from integer division of the seconds, so 600 gives "Every 10 minutes"
         * and 1_200 gives "Every 20 minutes". Zero or negative values, including the picker's 0
         * step, give the on-demand text.
         */
        fun beaconIntervalLabel(seconds: Int): String = when {
            seconds <= 0 -> "Only when I send it"
            else -> "Every ${seconds / 60} minutes"
        }

        /** One-line helper text per APRS-spec SSID (the picker's hint). */
        fun ssidHint(ssid: Int): String = when (ssid) {
            // Unlike suggestedSymbol, every SSID from 0 to 15 has its own text, so only
            // out-of-range values get the empty string.
            0 -> "Home station"
            1, 2, 3, 4, 15 -> "Additional station"
            5 -> "Phone or other network"
            6 -> "Special activity"
            7 -> "Handheld"
            8 -> "Boat or RV"
            9 -> "Mobile"
            10 -> "Internet or igate"
            11 -> "Balloon or aircraft"
            12 -> "One-way tracker"
            13 -> "Weather station"
            14 -> "Truck"
            else -> ""
        }
    }
}
