/*
 * Parses APRS NWS bulletin message bodies and derives display text, dedup keys and absolute expiry
 * times from them. fromBody strips the bracketed addressee and passes it with the remaining text
 * to parse. parse validates the ddHHMMz stamp and event token, then feeds every later comma field
 * through expandZones into one insertion-ordered set. title, areaSummary and zoneLines are
 * recomputed on every access from the stored fields, the last two through byState. expiresAtMs
 * resolves the month-less stamp against a receipt time using the companion's proleptic-Gregorian
 * day-count helpers.
 */
package chat.ramble.protocol.aprs

/**
 * A parsed `[NWS-xxx]` bulletin message body:
 *
 *     [NWS-<kind>]<ddHHMMz>,<event>[,<zone lists>]
 */
data class NwsBulletin(
    /** The uppercase addressee, e.g. `NWS-SVR`. */
    val addressee: String,
    val kind: NwsAlertKind,
    /** The raw `ddHHMMz` stamp, lowercased. */
    val expiry: String,
    val expiryDay: Int,
    val expiryHour: Int,
    val expiryMinute: Int,
    /** The event name token, e.g. `SVR` or `Test_CDW`. */
    val event: String,
    /** Expanded zone codes (`WAZ057`, `ORC071`), deduplicated, in first-seen order. */
    val zones: List<String>,
) {

    /** Readable event name. */
    val eventName: String get() = readableEvent(event)

    /** Hazard category, from the event token. */
    val hazard: NwsHazard get() = NwsHazard.of(event)

    /** Alert title: the event name with the kind's noun, or a cancelled/test marker. */
    val title: String
        get() {
            val name = eventName
            val noun = kind.noun
            if (noun != null) {
                // The noun is appended only when the name does not already end with it,
                // case-insensitively, so it never appears twice.
                return if (name.endsWith(noun, ignoreCase = true)) name else "$name $noun"
            }
            // Reached only for kinds without a noun.
            return when (kind) {
                NwsAlertKind.CANCELLED -> "$name cancelled"
                NwsAlertKind.TEST -> "$name (test)"
                else -> name
            }
        }

    /**
     * A readable area summary (`WA 4 zones · OR 258 counties`), counting six-character
     * codes with a `Z` third character as zones and the rest as counties; empty when
     * there are no zones.
     */
    val areaSummary: String
        get() = byState()
            .map { (state, codes) ->
                val zones = codes.count { it.length == 6 && it[2] == 'Z' }
                // Everything not matching the zone pattern counts as a county, including `XX_NAME`
                // codes: WAZ033, WAC001 and WA_KING give `WA 1 zone, 2 counties`.
                val counties = codes.size - zones
                val parts = listOfNotNull(
                    if (zones > 0) "$zones " + (if (zones == 1) "zone" else "zones") else null,
                    if (counties > 0) "$counties " + (if (counties == 1) "county" else "counties") else null,
                )
                "$state ${parts.joinToString(", ")}"
            }
            .joinToString(" · ")

    /**
     * One display line per state, e.g. `WA: Z033, Z035`; codes of the form
     * `XX_NAME` show the name with underscores as spaces.
     */
    val zoneLines: List<String>
        get() = byState().map { (state, codes) ->
            val parts = codes.map { code ->
                if (code.length > 3 && code[2] == '_') {
                    // `WA_KING_CO` becomes `KING CO`.
                    code.substring(3).replace('_', ' ')
                } else {
                    // The state prefix is dropped, so `WAZ033` shows as `Z033`.
                    code.substring(2)
                }
            }
            "$state: " + parts.joinToString(", ")
        }

    /** Zones grouped by their two-letter state prefix in first-seen order. */
    private fun byState(): List<Pair<String, List<String>>> {
        // A linked map keeps states in the order their first code appeared in zones.
        val groups = linkedMapOf<String, ArrayList<String>>()
        for (code in zones) {
            groups.getOrPut(code.take(2)) { ArrayList() }.add(code)
        }
        return groups.toList()
    }

    /** Stable de-duplication key for a bulletin. */
    val dedupKey: String
        get() = "${kind.name}|${addressee.uppercase().substring(4)}|$expiry|" +
            event.uppercase() + "|" + zones.sorted().joinToString(",")

    /**
     * The `ddHHMMz` expiry stamp → the epoch-ms instant, nearest [receivedMs]
     * among the receipt month and its neighbours; null when the stamp names no real day.
     */
    fun expiresAtMs(receivedMs: Long): Long? {
        // Floor division keeps instants before 1970 on the correct UTC day rather than rounding
        // toward zero.
        val days = floorDiv(receivedMs, MS_PER_DAY)
        val (year0, month0, _) = civilFromDays(days)
        var best: Long? = null
        // The stamp has no month, so the previous, current and next month are all tried. For
        // example, receipt on Jan 31 at 23:00 with stamp 010200z picks Feb 1 02:00, the closest
        // candidate.
        for (offset in -1..1) {
            var month = month0 + offset
            var year = year0
            // Wraps the month into 1..12 and carries the change into the year.
            if (month < 1) { month += 12; year -= 1 }
            if (month > 12) { month -= 12; year += 1 }
            // Months too short for the day, such as day 31 in April, are skipped; null is returned
            // if no month fits.
            if (expiryDay > daysInMonth(year, month)) continue
            val ms = daysFromCivil(year, month, expiryDay) * MS_PER_DAY +
                expiryHour * 3_600_000L + expiryMinute * 60_000L
            val best0 = best
            // The comparison is strict, so on a tie the earlier offset's candidate is kept.
            if (best0 == null || kotlin.math.abs(ms - receivedMs) < kotlin.math.abs(best0 - receivedMs)) {
                best = ms
            }
        }
        return best
    }

    companion object {

        /** Largest span a numeric zone range may expand over. */
        private const val MAX_RANGE = 200

        private const val MS_PER_DAY = 86_400_000L

        /** Abbreviation words expanded in all-uppercase event names. */
        private val ABBREVIATIONS = mapOf("SVR" to "Severe", "TSTM" to "Thunderstorm", "WX" to "Weather")

        /**
         * Parse an `[NWS-xxx]<rest>` message body; null when it is not an NWS
         * bulletin.
         */
        fun fromBody(body: String): NwsBulletin? {
            if (!body.startsWith("[NWS")) return null
            val end = body.indexOf(']')
            if (end < 0) return null
            // The addressee is everything between the opening bracket and the first `]`.
            val addressee = body.substring(1, end)
            val rest = body.substring(end + 1)
            return parse(addressee, rest)
        }

        /** Parse a bulletin from its addressee and the text after `]`. */
        fun parse(addressee: String, text: String): NwsBulletin? {
            val call = addressee.trim().uppercase()
            // At least one character must follow the `-` or `_` separator, because that remainder
            // selects the kind.
            if (call.length < 5 || !call.startsWith("NWS") || (call[3] != '-' && call[3] != '_')) return null

            // Field 0 is the stamp, field 1 the event, and any further fields are zone lists.
            val parts = text.trim().split(',').map { it.trim() }
            if (parts.size < 2) return null
            val stamp = parts[0]
            if (stamp.length != 7) return null
            if (!stamp.take(6).all { it.isDigit() }) return null
            // The `z` suffix is accepted in either case.
            if (stamp[6].lowercaseChar() != 'z') return null
            val day = stamp.substring(0, 2).toInt()
            val hour = stamp.substring(2, 4).toInt()
            val minute = stamp.substring(4, 6).toInt()
            // Only the generic 1..31 day range is checked here; per-month validity is left to
            // expiresAtMs.
            if (day !in 1..31 || hour > 23 || minute > 59) return null
            val event = parts[1]
            if (event.isEmpty()) return null

            // One set spans all fields, so duplicates across fields are dropped while first-seen
            // order is kept.
            val zones = LinkedHashSet<String>()
            // Uppercasing lets lowercase `z` or `c` prefixes pass the prefix test in expandZones.
            for (field in parts.drop(2)) expandZones(field.uppercase(), zones)

            return NwsBulletin(
                addressee = call,
                kind = NwsAlertKind.of(call.substring(4)),
                expiry = stamp.lowercase(),
                expiryDay = day,
                expiryHour = hour,
                expiryMinute = minute,
                event = event,
                zones = zones.toList(),
            )
        }

        /**
         * Expand one zone field (`WAZ033-WAZ035`, `ORZ044>046-ORZ052`,
         * `WAZ031>036-038`; `WA_KING` passes through) into zone codes. A piece
         * without its own prefix reuses the last one; a `>` range expands only
         * when both ends have three digits and the span is within [MAX_RANGE].
         */
        internal fun expandZones(field: String, out: MutableSet<String>) {
            // Named `XX_` codes are stored whole and are never split on `-`.
            if (field.length > 3 && field[0].isLetter() && field[1].isLetter() && field[2] == '_') {
                out.add(field)
                return
            }
            var lastPrefix: String? = null
            // `ORZ044>046-ORZ052` gives ORZ044, ORZ045, ORZ046 and ORZ052. In `WAZ031>036-038`,
            // the piece `038` reuses the WAZ prefix.
            for (piece in field.split('-')) {
                var p = piece
                // A prefix is recognised only on pieces of at least six characters whose third
                // character is Z or C.
                if (p.length >= 6 && p[0].isLetter() && p[1].isLetter() && (p[2] == 'Z' || p[2] == 'C')) {
                    lastPrefix = p.substring(0, 3)
                    p = p.substring(3)
                }
                // Pieces that come before any prefix are skipped.
                val prefix = lastPrefix ?: continue
                val gt = p.indexOf('>')
                val lo = if (gt < 0) p else p.substring(0, gt)
                // The low end must be exactly three characters that parse as an integer.
                if (lo.length != 3) continue
                val los = lo.toIntOrNull() ?: continue
                val his = if (gt < 0) los else {
                    val tail = p.substring(gt + 1)
                    // A high end that is not exactly three digits makes the whole piece be
                    // skipped.
                    if (tail.length == 3) tail.toIntOrNull() ?: continue else continue
                }
                // Reversed ranges and ranges wider than MAX_RANGE are dropped entirely rather than
                // clipped.
                if (his < los || his - los > MAX_RANGE || los > his) continue
                // Numbers are zero-padded back to three digits, so 44 becomes `044`.
                for (n in los..his) out.add(prefix + n.toString().padStart(3, '0'))
            }
        }

        /**
         * The readable event name: events with any lowercase letter pass
         * through; all-uppercase words expand through [ABBREVIATIONS] or get
         * title-cased (`SVR` → `Severe`).
         */
        private fun readableEvent(event: String): String {
            // Underscores become spaces, and empty words from doubled separators are dropped.
            val words = event.replace('_', ' ').split(' ').filter { it.isNotEmpty() }
            // Any lowercase letter keeps the words as written: `Test_CDW` becomes `Test CDW`.
            return if (event.any { it.isLowerCase() }) {
                words.joinToString(" ")
            } else {
                // `SVR_TSTM` becomes `Severe Thunderstorm`, and `FLOOD` becomes `Flood`.
                words.joinToString(" ") { w -> ABBREVIATIONS[w] ?: (w.take(1) + w.drop(1).lowercase()) }
            }
        }

        /** Floor division. */
        private fun floorDiv(a: Long, b: Long): Long {
            val q = a / b
            // For example, -1 divided by 86,400,000 truncates to 0, but the remainder is nonzero
            // and the signs differ, so the result is -1.
            return if (a % b != 0L && (a < 0) != (b < 0)) q - 1 else q
        }

        private fun isLeap(y: Int): Boolean = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0

        private fun daysInMonth(y: Int, m: Int): Int = when (m) {
            2 -> if (isLeap(y)) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }

        /** Proleptic-Gregorian civil date → days since 1970-01-01. */
        private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
            // January and February count as months 10 and 11 of the previous year, so a leap day
            // falls at the end of the shifted year.
            val y = (if (month <= 2) year - 1 else year).toLong()
            val era = (if (y >= 0) y else y - 399) / 400
            val yoe = y - era * 400
            // The day of year is counted from March 1: March 1 gives (0 + 2) / 5 + 0 = 0.
            val doy = (153 * (month + (if (month > 2) -3 else 9)) + 2) / 5 + day - 1
            val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
            // Worked example: 1970-01-01 gives y = 1969, era = 4, yoe = 369, doy = 306, doe =
            // 135080, and 4 × 146097 + 135080 − 719468 = 0.
            return era * 146097 + doe - 719468
        }

        /** Inverse of [daysFromCivil]. */
        private fun civilFromDays(daysIn: Long): Triple<Int, Int, Int> {
            // Shifts back onto the same March-based day count that daysFromCivil subtracts from.
            val days = daysIn + 719468
            val era = (if (days >= 0) days else days - 146096) / 146097
            val doe = days - era * 146097
            val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
            val y = yoe + era * 400
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
            val mp = (5 * doy + 2) / 153
            val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
            // Converts the March-based month index back to calendar months 1..12.
            val m = (if (mp < 10) mp + 3 else mp - 9).toInt()
            // January and February belong to the calendar year after the shifted year.
            val year = (y + (if (m <= 2) 1 else 0)).toInt()
            return Triple(year, m, d)
        }
    }
}
