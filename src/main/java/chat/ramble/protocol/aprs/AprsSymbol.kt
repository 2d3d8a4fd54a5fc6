/*
 * Models an APRS symbol as a table character and a code character, and derives its overlay,
 * station class and map icon from them. The constructor checks nothing; only parse rejects
 * characters outside the valid ranges, and toString writes the same two characters back out. The
 * icon lookup treats '/' as primary and sends both '\' and overlay characters to the alternate
 * map, falling back to STATION. For example, "3>" resolves to CAR through the alternate map, while
 * "\O" resolves to STATION even though the primary map lists 'O'. stationClass looks only at the
 * code, so a '#' on any table reports DIGIPEATER.
 */
package chat.ramble.protocol.aprs

/**
 * An APRS map symbol — a symbol-table character plus a symbol code. The `table` selects the symbol
 * set; `code` selects the glyph within it.
 */
data class AprsSymbol(
    /** `/` primary, `\` alternate, or an overlay character (`A`-`Z`, `0`-`9`). */
    val table: Char,
    /** The glyph code (`!`-`~`). */
    val code: Char,
) {
    /** The overlay carried by the table field, or null for a plain table. */
    val overlay: Char? get() = if (table == '/' || table == '\\') null else table

    /** The station class (digipeater, IGate, weather) this symbol announces, if any. */
    val stationClass: AprsStationClass? get() = when (code) {
        '#' -> AprsStationClass.DIGIPEATER
        '&' -> AprsStationClass.IGATE
        '_' -> AprsStationClass.WEATHER
        else -> null
    }

    /**
     * The map icon for this symbol, looked up in the primary or alternate table;
     * [AprsSymbolIcon.STATION] when that table has no entry for the code.
     */
    val icon: AprsSymbolIcon get() = (if (isPrimary) PRIMARY_ICONS else ALTERNATE_ICONS)[code] ?: AprsSymbolIcon.STATION

    /** True for the primary table (`/`); alternate and overlay tables are not primary. */
    val isPrimary: Boolean get() = table == '/'

    /**
     * Joins table and code with no separator, so AprsSymbol('/', '>') gives "/>", which parse
     * turns back into an equal symbol. A symbol built directly with characters out of range prints
     * text that parse rejects.
     */
    override fun toString(): String = "$table$code"

    /**
     * The icon maps are private to the companion and shared by every instance; icon reads them on
     * each access, because it is a getter and not a stored value.
     */
    companion object {
        /** Parses the two-character `table + code` pair of an APRS station symbol, or returns null
         *  if either character is outside the defined ranges (or the text is not exactly two
         *  characters). Round-trips [toString]. */
        fun parse(text: String): AprsSymbol? =
            if (text.length == 2 && isValidTable(text[0]) && isValidCode(text[1]))
                /**
                 * A symbol is built only after the length check and both range checks pass. For
                 * example, "3>" is accepted, with overlay table '3' and code '>'. "/ " is rejected
                 * because a space is 0x20, below 0x21. "a>" is rejected because lowercase letters
                 * are not valid tables, and "/>x" is rejected on length.
                 */
                AprsSymbol(text[0], text[1]) else null

        /** A valid symbol-code character: `!` (0x21) through `~` (0x7E). */
        fun isValidCode(c: Char): Boolean = c.code in 0x21..0x7e

        /** A valid symbol-table character: `/`, `\`, or an overlay (`A`-`Z`, `0`-`9`). */
        fun isValidTable(c: Char): Boolean =
            c == '/' || c == '\\' || c in 'A'..'Z' || c in '0'..'9'

        /** Icons for codes on the primary table. */
        private val PRIMARY_ICONS: Map<Char, AprsSymbolIcon> = mapOf(
            '!' to AprsSymbolIcon.POLICE,        // Police / Sheriff
            '#' to AprsSymbolIcon.DIGIPEATER,    // digi (green star)
            '$' to AprsSymbolIcon.PHONE,         // Phone
            '&' to AprsSymbolIcon.IGATE,         // HF gateway
            '\'' to AprsSymbolIcon.AIRCRAFT,
            '+' to AprsSymbolIcon.MEDICAL,
            '-' to AprsSymbolIcon.HOUSE,         // House QTH (VHF)
            ':' to AprsSymbolIcon.FIRE,
            '<' to AprsSymbolIcon.MOTORCYCLE,    // Motorcycle
            '>' to AprsSymbolIcon.CAR,
            'I' to AprsSymbolIcon.COMPUTER,      // TCP/IP station
            'L' to AprsSymbolIcon.COMPUTER,      // PC
            'O' to AprsSymbolIcon.BALLOON,       // Balloon
            'P' to AprsSymbolIcon.POLICE,        // Police
            'R' to AprsSymbolIcon.RV,
            'U' to AprsSymbolIcon.BUS,           // Bus
            'X' to AprsSymbolIcon.HELICOPTER,
            'Y' to AprsSymbolIcon.BOAT,          // Boat
            '[' to AprsSymbolIcon.PERSON,        // Runner / Walker
            '^' to AprsSymbolIcon.AIRCRAFT,      // Large aircraft
            '_' to AprsSymbolIcon.WEATHER,       // WX station
            '`' to AprsSymbolIcon.ANTENNA,       // Satellite dish antenna
            'a' to AprsSymbolIcon.MEDICAL,       // Ambulance
            'b' to AprsSymbolIcon.BICYCLE,
            'c' to AprsSymbolIcon.EVENT,
            'd' to AprsSymbolIcon.FIRE,
            'f' to AprsSymbolIcon.FIRE,          // Fire truck
            'g' to AprsSymbolIcon.AIRCRAFT,
            'h' to AprsSymbolIcon.MEDICAL,
            'j' to AprsSymbolIcon.CAR,           // Jeep
            'k' to AprsSymbolIcon.TRUCK,         // Truck
            'l' to AprsSymbolIcon.COMPUTER,
            'm' to AprsSymbolIcon.REPEATER,
            'n' to AprsSymbolIcon.ANTENNA,
            'o' to AprsSymbolIcon.EVENT,
            'r' to AprsSymbolIcon.REPEATER,      // Repeater
            's' to AprsSymbolIcon.BOAT,          // Power boat
            'u' to AprsSymbolIcon.TRUCK,         // 18 wheeler
            'v' to AprsSymbolIcon.CAR,           // Van
            'y' to AprsSymbolIcon.ANTENNA,       // House w/ antenna (HF)
        )

        /** Icons for codes on the alternate and overlay tables. */
        private val ALTERNATE_ICONS: Map<Char, AprsSymbolIcon> = mapOf(
            '!' to AprsSymbolIcon.EMERGENCY,
            '#' to AprsSymbolIcon.DIGIPEATER,
            '&' to AprsSymbolIcon.IGATE,
            '-' to AprsSymbolIcon.HOUSE,
            '>' to AprsSymbolIcon.CAR,
            '^' to AprsSymbolIcon.AIRCRAFT,
            '_' to AprsSymbolIcon.WEATHER,
            'a' to AprsSymbolIcon.EVENT,
            'k' to AprsSymbolIcon.CAR,
            's' to AprsSymbolIcon.BOAT,          // Boat
            'u' to AprsSymbolIcon.TRUCK,         // 18 wheeler
            'v' to AprsSymbolIcon.CAR,           // Van
        )
    }
}
