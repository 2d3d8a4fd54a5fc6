/*
 * Turns the raw bytes of an APRS information field into an AprsPacket by dispatching on the first
 * character to one parser per data type. Bytes are first widened one-to-one into a string, so
 * every character index equals a byte offset; text pieces are turned back into bytes and decoded
 * as UTF-8 only when they are handed out. Position reports, objects and items share
 * parsePositionBody, which picks the uncompressed or compressed layout and hands trailing data to
 * parseWeatherFields and Comment. Sub-parsers report bad input as AprsPacket.Unknown with a
 * reason, and any RuntimeException raised while indexing malformed input is caught at the top and
 * reported the same way. Third-party packets re-enter the dispatcher once with the embedded bytes.
 */
package chat.ramble.protocol.aprs

import kotlin.math.pow

/**
 * Parses an APRS information field into an [AprsPacket]. The field is read one byte per
 * character; text parts are decoded as UTF-8.
 */
object AprsParser {

    /**
     * Parses a frame: Mic-E positions (in Mic-E data) carry their destination data in the
     * TOCALL field of the address, so the parser needs it.
     */
    fun parse(frame: Ax25Frame): AprsPacket = parse(frame.destination.call, frame.info)

    /** Parses an information field. [destinationCall] is only needed for Mic-E data. */
    fun parse(destinationCall: String, info: ByteArray): AprsPacket =
        parse(destinationCall, info, depth = 0)

    /**
     * depth counts third-party nesting: the public overloads start at 0 and parseThirdParty passes
     * depth + 1 but refuses anything above 0, so recursion stops after one embedded packet.
     */
    private fun parse(destinationCall: String, info: ByteArray, depth: Int): AprsPacket {
        if (info.isEmpty()) return AprsPacket.Unknown("empty information field")
        // Index i in aprs is byte i of info, which parseThirdParty relies on when it slices info
        // at a colon found in aprs.
        val aprs = info.latin1()
        return try {
            // The first character selects the parser; '$' is recognised but not decoded, and any
            // other unlisted character gives Unknown. An exception from any branch, such as an
            // index past a short field, becomes Unknown carrying the exception's class name.
            when (aprs[0]) {
                '!', '=' -> parsePositionReport(aprs) // with/without APRS messaging
                '/', '@' -> parsePositionReport(aprs) // with timestamp
                '`', '\'', '\u001c', '\u001d' -> parseMicE(destinationCall, aprs)
                '_' -> parsePositionlessWeather(aprs)
                ';' -> parseObject(aprs)
                ')' -> parseItem(aprs)
                ':' -> parseMessage(aprs)
                '>' -> parseStatus(aprs)
                '<' -> AprsPacket.Capabilities(aprs.text(1).trimEnd()) // station capabilities
                '?' -> AprsPacket.Query(aprs.text(1).trim().trim('?').trim()) // query
                '{' -> if (aprs.length >= 3) {
                    // Needs at least three characters: the two after '{' are passed unchanged as
                    // the first two arguments and the remainder is decoded as UTF-8, while "{A"
                    // alone is reported as short.
                    AprsPacket.UserDefined(aprs[1], aprs[2], aprs.text(3)) // user-defined
                } else {
                    AprsPacket.Unknown("short user-defined")
                }
                '}' -> parseThirdParty(info, aprs, depth) // third-party traffic
                'T' -> parseTelemetry(aprs) // raw telemetry
                '$' -> AprsPacket.Unknown("raw NMEA")
                else -> AprsPacket.Unknown("no APRS data type")
            }
        } catch (e: RuntimeException) {
            // Malformed input is reported as Unknown rather than thrown.
            AprsPacket.Unknown("malformed: " + e::class.simpleName)
        }
    }

    /**
     * Layout is ':' plus a 9-character space-padded addressee plus ':' plus the body, so the
     * second colon must sit at index 10. Body forms are tried in order: ack, rej, telemetry
     * definition, then ordinary text with an optional message id.
     */
    private fun parseMessage(aprs: String): AprsPacket {
        if (aprs.length < 11 || aprs[10] != ':') {
            return AprsPacket.Unknown("malformed message header")
        }
        // Padding spaces are trimmed, so an addressee of nine spaces becomes empty and is
        // rejected.
        val addressee = aprs.substring(1, 10).trim()
        if (addressee.isEmpty()) return AprsPacket.Unknown("empty addressee")
        // Only trailing CR/LF is removed here; other trailing whitespace stays part of the text
        // and of the id patterns.
        val body = aprs.text(11).trimEnd('\r', '\n')
        // matchEntire means the whole body must be the acknowledgement: "ack12" and "ack12}AB"
        // both give id "12", while "ack12 thanks" falls through to an ordinary message.
        ACK.matchEntire(body)?.let { return AprsPacket.Ack(addressee, it.groupValues[1]) }
        REJ.matchEntire(body)?.let { return AprsPacket.Rej(addressee, it.groupValues[1]) }
        // Trailing whitespace is dropped only for this test. "PARM.Volts,Temp" yields kind PARM
        // with values ["Volts", "Temp"], and split keeps empty entries for consecutive commas. The
        // else branch below can only see BITS, because the regex admits just these five words.
        TELEMETRY_DEFINITION.matchEntire(body.trimEnd { it.isWhitespace() })?.let { m ->
            val kind = when (m.groupValues[1]) {
                "PARM" -> AprsPacket.TelemetryDefinition.Kind.PARM
                "UNIT", "UNITS" -> AprsPacket.TelemetryDefinition.Kind.UNIT
                "EQNS" -> AprsPacket.TelemetryDefinition.Kind.EQNS
                else -> AprsPacket.TelemetryDefinition.Kind.BITS
            }
            return AprsPacket.TelemetryDefinition(addressee, kind, m.groupValues[2].split(','))
        }
        // "hi{12" gives text "hi", id "12" and an empty replyAck; "hi{12}AB" gives text "hi", id
        // "12" and replyAck "AB". When no "{id" suffix is present, the id is null and the text is
        // the whole body.
        MESSAGE_ID.matchEntire(body)?.let { m ->
            val id = if (m.groupValues[3].isNotEmpty()) m.groupValues[4] else null
            return AprsPacket.Message(
                addressee = addressee,
                text = m.groupValues[1],
                replyAck = m.groupValues[2],
                messageId = id,
            )
        }
        // Reached when MESSAGE_ID does not match, for example when a line-terminator character
        // that '.' cannot match remains inside the body; the raw body then becomes the text.
        return AprsPacket.Message(addressee, body, null)
    }

    /**
     * Handles '!', '=', '/' and '@'. The last two carry a 7-character timestamp before the
     * position, and '=' and '@' set messaging to true.
     */
    private fun parsePositionReport(aprs: String): AprsPacket {
        val dataType = aprs[0]
        // "!!" begins a different weather format that is not decoded here, so it is reported
        // rather than misread as a position.
        if (dataType == '!' && aprs.length > 1 && aprs[1] == '!') {
            return AprsPacket.Unknown("Ultimeter weather") // unsupported
        }
        val timestamp: AprsTimestamp?
        val bodyOffset: Int
        if (dataType == '/' || dataType == '@') {
            timestamp = parseTimestamp(aprs, 1)
            if (timestamp == null) return AprsPacket.Unknown("bad timestamp")
            // The position starts after the type character and the 7 timestamp characters: 1 + 7 =
            // 8.
            bodyOffset = 8
        } else {
            timestamp = null
            bodyOffset = 1
        }
        val body = parsePositionBody(aprs, bodyOffset)
            ?: return AprsPacket.Unknown("bad position")
        return AprsPacket.Position(
            position = body.position,
            timestamp = timestamp,
            messaging = dataType == '=' || dataType == '@',
            comment = body.comment,
            weather = body.weather,
            phg = body.phg,
        )
    }

    /** The position + symbol (+ trailing CSE/SPD, PHG, or weather) part shared by many types. */
    private fun parsePositionBody(aprs: String, o: Int): PositionBody? {
        // A leading digit can only begin an uncompressed latitude such as "4903.50N". Anything
        // else is tried as the compressed 13-character form, whose first byte is the symbol table.
        if (o >= aprs.length) return null
        return if (aprs[o] in '0'..'9') parseUncompressed(aprs, o) else parseCompressed(aprs, o)
    }

    private fun parseUncompressed(aprs: String, o: Int): PositionBody? {
        // Fixed layout of 19 characters: 8 for latitude, the symbol table, 9 for longitude and the
        // symbol code, as in "4903.50N/07201.75W-".
        if (aprs.length < o + 19) return null
        val latField = aprs.substring(o, o + 8)
        val symbolTable = aprs[o + 8]
        val lonField = aprs.substring(o + 9, o + 18)
        val symbolCode = aprs[o + 18]
        if (!AprsSymbol.isValidTable(symbolTable) || !AprsSymbol.isValidCode(symbolCode)) {
            return null
        }
        // Position ambiguity: trailing spaces in the minutes digits lower the precision.
        val ambiguity = run {
            // Ambiguity is the count of trailing blanks among the four minute digits of each
            // coordinate, so "4903.5 N" has one. Digits before the blanks must still be digits, so
            // a blank followed by a digit rejects the position. The larger of the two counts is
            // applied to both latitude and longitude.
            val latDigits = listOf(o + 2, o + 3, o + 5, o + 6).map(aprs::get)
            val blankLat = latDigits.takeLastWhile { it == ' ' }.size
            if (latDigits.dropLast(blankLat).any { it !in '0'..'9' }) return null
            val lonDigits = listOf(3, 4, 6, 7).map(lonField::get)
            val blankLon = lonDigits.takeLastWhile { it == ' ' }.size
            if (lonDigits.dropLast(blankLon).any { it !in '0'..'9' }) return null
            maxOf(blankLat, blankLon)
        }
        val lat = parseLatitude(latField, ambiguity) ?: return null
        val lon = parseLongitude(lonField, ambiguity) ?: return null
        val symbol = AprsSymbol(symbolTable, symbolCode)
        // rest is everything after the symbol code; at most one data extension is cut from its
        // start before it becomes the comment.
        var rest = aprs.substring(o + 19)

        var course: Int? = null
        var speed: Double? = null // knots
        var weather: AprsWeather? = null
        var phg: String? = null
        // Matched once up front because both the weather branch and the course branch use it. Dots
        // or spaces in either three-character part make toIntOrNull return null.
        val cse = COURSE_SPEED.find(rest)
        when {
            symbolCode == '_' -> {
                // Weather station: a CSE/SPD extension means the wind direction/speed.
                val fields = parseWeatherFields(
                    rest,
                    start = if (cse != null) 7 else 0,
                    windDirection = cse?.groupValues?.get(1)?.toIntOrNull(),
                    windSpeedMph = cse?.groupValues?.get(2)?.toIntOrNull()?.toDouble(),
                )
                // With no CSE/SPD prefix and no weather field, the text is left alone and weather
                // stays null. For example, "220/004g005t077" gives direction 220, speed 4 mph,
                // gust 5 and temperature 77, and rest becomes empty.
                if (fields.fields > 0 || cse != null) {
                    weather = fields.weather
                    rest = rest.substring(fields.end)
                }
            }
            cse != null -> {
                // DDD/SSS – course in degrees, speed in knots; 0 = no data.
                course = cse.groupValues[1].toIntOrNull().let { if (it in 1..360) it else null }
                speed = cse.groupValues[2].toIntOrNull()?.toDouble()
                rest = rest.substring(7)
            }
            // A 7-character PHG group such as "PHG5132" is kept as raw text, and one '/' that
            // separates it from the comment is dropped.
            PHG.containsMatchIn(rest) -> {
                phg = rest.substring(0, 7)
                rest = rest.substring(7).removePrefix("/")
            }
            // The matched group is removed from the comment, but its value is not returned.
            RANGE_OR_DF.containsMatchIn(rest) -> rest = rest.substring(7) // RNG or DFS, unused
        }
        // Comment extracts the "/A=" altitude and strips the altitude, DAO and base-91 telemetry
        // groups from the text.
        val comment = Comment(rest)
        return PositionBody(
            position = AprsPosition(
                latitude = lat,
                longitude = lon,
                ambiguity = ambiguity,
                symbol = symbol,
                courseDeg = course,
                speedKnots = speed,
                altitudeM = comment.altitudeMeters,
            ),
            weather = weather,
            comment = comment.text,
            phg = phg,
        )
    }

    /** Parses ddmm.mmH latitude at [s], shortening the minutes by [ambiguity] digits. */
    private fun parseLatitude(s: String, ambiguity: Int): Double? {
        // Expects "ddmm.mmH" with the dot at index 4 and the hemisphere at 7; parseUncompressed
        // has already checked the minute digits and blanks.
        if (s[4] != '.') return null
        val sign = when (s[7]) {
            'N', 'n' -> 1
            'S', 's' -> -1
            else -> return null
        }
        val degrees = s.digitsOrNull(0, 2) ?: return null
        // Minute digits are gathered around the dot, so "4903.50N" gives "0350", which is 3.50
        // minutes, and a latitude of 49 + 3.5 / 60 ≈ 49.0583; 'S' negates it.
        val minutes = (s.substring(2, 4) + s.substring(5, 7)).minutesFrom(ambiguity)
        if (degrees > 90 || minutes >= 60) return null
        return sign * (degrees + minutes / 60)
    }

    /** Parses dddmm.mmH longitude at [s], shortening the minutes by [ambiguity] digits. */
    private fun parseLongitude(s: String, ambiguity: Int): Double? {
        // Same scheme as parseLatitude with three degree digits: "07201.75W" gives 72 + 1.75 / 60
        // ≈ 72.0292, negated for 'W'.
        if (s[5] != '.') return null
        val sign = when (s[8]) {
            'E', 'e' -> 1
            'W', 'w' -> -1
            else -> return null
        }
        val degrees = s.digitsOrNull(0, 3) ?: return null
        val minutes = (s.substring(3, 5) + s.substring(6, 8)).minutesFrom(ambiguity)
        if (degrees > 180 || minutes >= 60) return null
        return sign * (degrees + minutes / 60)
    }

    /** "3443" (4 digits, of which [ambiguity] were shortened) → 34.43 minutes. */
    private fun String.minutesFrom(ambiguity: Int): Double {
        // The first 4 − ambiguity characters are kept and the rest forced to zeros, so blanks
        // never reach toInt. The receiver must hold at least four characters, and ambiguity must
        // lie in 0..4.
        val digits = substring(0, 4 - ambiguity) + "0".repeat(ambiguity)
        val minutes = digits.toInt() / 100.0
        // With ambiguity, the value is moved from the start to the middle of the uncertainty cell
        // by adding half of CELL_MINUTES[ambiguity]; "3443" with ambiguity 1 becomes 34.40 plus
        // that half.
        return if (ambiguity == 0) minutes else minutes + AprsPosition.CELL_MINUTES[ambiguity] / 2
    }

    /**
     * Compressed layout of 13 characters: symbol table, 4 base-91 latitude bytes, 4 longitude
     * bytes, symbol code, two course/speed or altitude bytes, and a type byte.
     */
    private fun parseCompressed(s: String, o: Int): PositionBody? {
        if (s.length < o + 13) return null
        val tableChar = s[o]
        // Lowercase 'a'..'j' stand for the table characters '0'..'9', so 'c' becomes '3'.
        val symbolTable = if (tableChar in 'a'..'j') ('0' + (tableChar.code - 'a'.code)) else tableChar
        if (!AprsSymbol.isValidTable(symbolTable)) return null
        // Only the eight coordinate bytes are checked; base91 does not validate its input, so this
        // check keeps the digits non-negative.
        if (!(1..8).all { s[o + it].isBase91() }) return null
        // "!!!!" decodes to 0, giving latitude 90.0 and longitude −180.0; larger values move south
        // and east.
        val lat = 90.0 - s.base91(o + 1, 4) / 380926.0
        val lon = -180.0 + s.base91(o + 5, 4) / 190463.0
        // Four base-91 bytes reach 91^4 − 1, which exceeds both ranges after scaling, so such
        // results are rejected.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        val symbolCode = s[o + 9]
        if (!AprsSymbol.isValidCode(symbolCode)) return null

        val c1 = s[o + 10].code
        val s1 = s[o + 11].code
        val t = s[o + 12].code - '!'.code
        var course: Int? = null
        var speed: Double? = null // knots
        var altitude: Double? = null
        // A space in the first byte means that no course, speed or altitude is encoded.
        if (c1 != ' '.code && c1.toChar().isBase91() && s1.toChar().isBase91()) {
            // Bits 3 and 4 of the type value (byte minus 33) name the position source. The value 2
            // selects altitude, which is 1.002 raised to the two bytes read as one base-91 number,
            // in feet, converted to metres.
            if (((t shr 3) and 0x3) == 2) {
                // GGA: altitude in feet.
                altitude = 1.002.pow((c1 - '!'.code) * 91 + (s1 - '!'.code)) * FEET_TO_M
            } else if (c1 - '!'.code < 90) {
                // RMC: course and speed in knots.
                val c = 4 * (c1 - '!'.code)
                // Course is 4 degrees per step: c1 '7' (value 22) gives 88 degrees, while 0 yields
                // no course.
                if (c in 1..360) course = c
                // Speed grows as 1.08^n − 1 knots, so n = 0 gives 0 and n = 10 gives about 1.159
                // knots.
                speed = 1.08.pow(s1 - '!'.code) - 1
            }
        }

        // The comment and any weather fields start right after the type byte.
        var rest = s.substring(o + 13)
        val weather: AprsWeather?
        if (symbolCode == '_') {
            // Compressed weather: the CSE/SPD bytes are really wind dir/speed.
            val weatherFields = parseWeatherFields(rest, 0, course, speed?.times(KNOTS_TO_MPH))
            // Knots were converted to mph for parseWeatherFields, which converts mph to metres per
            // second. Here weather is kept even when no field follows, and course and speed are
            // then cleared so they are not reported a second time.
            weather = weatherFields.weather
            rest = rest.substring(weatherFields.end)
            course = null
            speed = null
        } else {
            weather = null
        }
        // An altitude from the compressed bytes wins over a "/A=" altitude, which is still removed
        // from the comment text.
        val comment = Comment(rest)
        return PositionBody(
            position = AprsPosition(
                latitude = lat,
                longitude = lon,
                ambiguity = 0,
                symbol = AprsSymbol(symbolTable, symbolCode),
                courseDeg = course,
                speedKnots = speed,
                altitudeM = altitude ?: comment.altitudeMeters,
            ),
            weather = weather,
            comment = comment.text,
            phg = null,
        )
    }

    /**
     * Mic-E splits a position across the address and the information field. The six destination
     * characters carry latitude digits, message bits, hemisphere, longitude offset and east/west;
     * info bytes 1..8 carry longitude, speed, course and symbol.
     */
    private fun parseMicE(destination: String, aprs: String): AprsPacket {
        // destination must be exactly six characters before positions 0..5 are indexed.
        if (destination.length != 6) return AprsPacket.Unknown("Mic-E destination is not 6 characters")
        if (aprs.length < 9) return AprsPacket.Unknown("Mic-E information field too short")

        // Bytes 1 to 3 of the information field.
        val longitudeDegrees = aprs[1].code - 28
        // Each byte holds its value plus 28; minutes are a var because values from 60 upward are
        // wrapped further down.
        var longitudeMinutes = aprs[2].code - 28
        val longitudeHundredths = aprs[3].code - 28
        // Bytes 4 to 6.
        val speedAndCourse = intArrayOf(
            aprs[4].code - 28,
            aprs[5].code - 28,
            aprs[6].code - 28,
        )
        val symbolCode = aprs[7]
        val symbolTable = aprs[8]

        // Destination field translates to latitude, the message bits, N/S, offset and E/W.
        val digits = CharArray(6)
        // messageBits collects one bit from each of destination positions 0..2, with the first
        // position as the most significant bit.
        var messageBits = 0
        var messageBitA = false // a custom (A–K) bit was seen
        var messageBitB = false // a standard (P–Z) bit was seen
        for (i in 0..5) {
            val ch = destination[i]
            digits[i] = when {
                ch in '0'..'9' -> ch
                // Letters A..J stand for digits only in the first three positions, which are also
                // the message-bit positions; P..Y stand for digits everywhere.
                ch in 'A'..'J' && i < 3 -> (ch.code - 'A'.code + '0'.code).toChar()
                ch in 'P'..'Y' -> (ch.code - 'P'.code + '0'.code).toChar()
                // K (first three positions only), L and Z stand for a blanked digit, which is
                // counted as ambiguity below.
                ch == 'K' && i < 3 -> ' ' // ambiguity
                ch == 'L' || ch == 'Z' -> ' ' // ambiguity
                else -> return AprsPacket.Unknown("bad Mic-E destination")
            }
            if (i <= 2) {
                // A–K is a custom 1 bit, P–Z a standard 1 bit, anything else a 0 bit.
                val b = if (ch in 'A'..'K') {
                    messageBitA = true
                    1
                } else if (ch in 'P'..'Z') {
                    messageBitB = true
                    1
                } else {
                    0
                }
                // For destination "S32U6T", S is a standard 1 bit and '3' and '2' are 0 bits, so
                // messageBits is binary 100, which is 4.
                messageBits = (messageBits shl 1) or b
            }
        }
        // Position 4 in P..Z adds 100 degrees to the longitude, and position 5 in P..Z makes it
        // west; "S32U6T" gives no offset and west.
        val longitudeOffset = if (destination[4] in 'P'..'Z') 100 else 0
        val westLongitude = if (destination[5] in 'P'..'Z') 1 else 0
        val destCall = String(digits)
        val latitude: Double
        val ambiguityLength: Int
        // run is inline, so each return inside it leaves parseMicE with Unknown; on success the
        // block only assigns latitude and ambiguityLength.
        run {
            if (destCall[0] !in '0'..'9' || destCall[1] !in '0'..'9') {
                return AprsPacket.Unknown("bad Mic-E latitude")
            }
            val body = destCall.substring(2)
            // Only trailing blanks count. "S32U6T" gives digits "332564", so degrees is 33 and the
            // body is "2564" with no blanks.
            val trailingBlanks = body.takeLastWhile { it == ' ' }.length
            if (body.dropLast(trailingBlanks).any { it !in '0'..'9' }) {
                return AprsPacket.Unknown("bad Mic-E latitude")
            }
            ambiguityLength = trailingBlanks
            val degrees = destCall.substring(0, 2).toInt()
            // "2564" gives 25.64 minutes, so the latitude is 33 + 25.64 / 60 ≈ 33.4273, and it is
            // north because position 3, 'U', lies in P..Z.
            val minutes = body.minutesFrom(trailingBlanks)
            if (degrees > 89 || minutes >= 60) return AprsPacket.Unknown("bad Mic-E latitude")
            latitude = (if (destination[3] in 'P'..'Z') 1 else -1) * (degrees + minutes / 60)
        }

        // Information field bytes, with longitude offset and sign from the destination.
        val longitudeDegrees2 = longitudeDegrees + longitudeOffset
        // Degree values past 179 after the offset fold back: 180..189 become 100..109 and 190..199
        // become 0..9. Byte 118 gives 90, the offset 100 makes 190, and the result is 0 degrees.
        val adjustedDegrees = when {
            longitudeDegrees2 in 180..189 -> longitudeDegrees2 - 80
            longitudeDegrees2 in 190..199 -> longitudeDegrees2 - 190
            else -> longitudeDegrees2
        }
        // Minute values 60 and above have 60 subtracted once; anything still outside 0..59 is
        // rejected by the range check.
        if (longitudeMinutes >= 60) longitudeMinutes -= 60
        if (adjustedDegrees in 0..179 && longitudeMinutes in 0..59 && longitudeHundredths in 0..99) {
            // Minutes and hundredths are rebuilt as four digits, so the latitude's ambiguity
            // blanks the same number of longitude digits; 7 and 45 become "0745", which is 7.45
            // minutes.
            val longitude = (adjustedDegrees + (
                "$longitudeMinutes".padStart(2, '0') + "$longitudeHundredths".padStart(2, '0')
                ).minutesFrom(ambiguityLength) / 60.0) * (if (westLongitude != 0) -1 else 1)

            // Speed takes byte 4 as tens plus the tens digit of byte 5; course takes the units
            // digit of byte 5 as hundreds plus byte 6. Values 8, 63 and 1 give speed 86 and course
            // 301, and offsets of 800 and 400 are removed.
            var speed = speedAndCourse[0] * 10 + speedAndCourse[1] / 10
            if (speed >= 800) speed -= 800
            var course = (speedAndCourse[1] % 10) * 100 + speedAndCourse[2]
            if (course >= 400) course -= 400

            if (!AprsSymbol.isValidTable(symbolTable) || !AprsSymbol.isValidCode(symbolCode)) {
                return AprsPacket.Unknown("bad Mic-E symbol")
            }

            // Altitude and the manufacturer type code are at the beginning of the comment.
            var rest = aprs.substring(9).trimEnd('\r', '\n')
            // An optional type character at the start of the comment is removed before the
            // altitude is looked for.
            val typeCode = rest.firstOrNull()
            val type = if (typeCode != null && typeCode in ">]`'") typeCode else null
            if (type != null) rest = rest.substring(1)

            var altitude: Double? = null
            // xxx} is altitude in base 91 (- 10000 metres).
            if (rest.length >= 4 && rest[3] == '}' && (0..2).all { rest[it].isBase91() }) {
                // Three base-91 digits followed by '}' give metres above −10000, so a value of
                // 10000 means 0 m; this altitude wins over a "/A=" one.
                altitude = rest.base91(0, 3) - 10000.0
                rest = rest.substring(4)
            }
            when (type) {
                '>', ']' -> {
                    // Two-character type; the last may be =, ^ or &.
                    val last = rest.lastOrNull()
                    if (last != null && last in "=^&") rest = rest.dropLast(1)
                }
                '`', '\'' -> {
                    // Two-character type to drop.
                    if (rest.length >= 2 && rest[rest.length - 2] in "_|") {
                        // Drops the two trailing characters when the second-to-last one is '_' or
                        // '|'.
                        rest = rest.dropLast(2)
                    }
                }
                else -> Unit
            }

            val comment = Comment(rest)
            val symbol = AprsSymbol(symbolTable, symbolCode)
            // All three message bits clear is the emergency code.
            val statusText = when {
                // A bit value n in 1..7 maps to "Custom-" + (7 − n) or to MIC_E_STANDARD[7 − n],
                // so the example value 4 gives "Returning". A mix of custom and standard bits is
                // reported as "Unknown".
                messageBits == 0 -> "Emergency"
                messageBitA && messageBitB -> "Unknown"
                messageBitA -> "Custom-" + (7 - messageBits)
                else -> MIC_E_STANDARD[7 - messageBits]
            }
            // Course 0 and courses above 360 become null, and messaging is left null for Mic-E.
            return AprsPacket.Position(
                position = AprsPosition(
                    latitude = latitude,
                    longitude = longitude,
                    ambiguity = ambiguityLength,
                    symbol = symbol,
                    courseDeg = course.takeIf { it in 1..360 },
                    speedKnots = speed.toDouble(),
                    altitudeM = altitude ?: comment.altitudeMeters,
                ),
                messaging = null,
                comment = comment.text,
                micEStatus = statusText,
            )
        }
        // Reached when degrees, minutes or hundredths are still outside their ranges after
        // folding.
        return AprsPacket.Unknown("bad Mic-E longitude")
    }

    /**
     * Result of parseWeatherFields: the decoded weather, the index where parsing stopped, and how
     * many fields were consumed.
     */
    private class WeatherFields(val weather: AprsWeather, val end: Int, val fields: Int)

    /**
     * Parses Weather Data fields (c, s, g, t, r, p, P, h, b, etc.) starting at [start],
     * stopping at the first unrecognized field byte or bad value.
     */
    private fun parseWeatherFields(
        s: String,
        start: Int,
        windDirection: Int?,
        windSpeedMph: Double?,
    ): WeatherFields {
        var direction = windDirection
        var speedMph = windSpeedMph
        /**
         * speedSet records whether a wind speed already came from CSE/SPD or from an earlier 's';
         * once it is set, a later 's' is read as snowfall.
         */
        var speedSet = windSpeedMph != null
        var gustMph: Int? = null
        var temperatureF: Int? = null
        var rainHundredths: Int? = null // last hour
        var rain24HundredthsT: Int? = null // 'p': last 24 hours
        var rain24HundredthsP: Int? = null // 'P': since midnight
        var snowInches: Int? = null // last 24 hours
        var humidity: Int? = null
        var pressureTenthsMb: Int? = null
        var luminosity: Int? = null
        var fieldCount = 0
        var o = start
        /**
         * Walks pairs of a letter and a fixed-width value. It stops at the first unknown letter,
         * at a field that runs past the end, or at a value that is not an optional minus sign
         * followed by digits, and o then marks where the comment begins.
         */
        while (o < s.length) {
            val length = when (s[o]) {
                'c', 's', 'g', 't', 'r', 'p', 'P', 'L', 'l' -> 3
                'h' -> 2
                'b' -> 5
                '#' -> 3
                else -> break
            }
            // The letter plus length value characters must fit, so "t07" at the end stops parsing
            // without being counted.
            if (o + 1 + length > s.length) break
            val raw = s.substring(o + 1, o + 1 + length)
            // A field of only dots or spaces is present without a value.
            val value = if (raw.all { it == '.' || it == ' ' }) null else weatherValue(raw) ?: break
            // A field of only dots or spaces arrives here with a null value: it is counted and
            // consumed, and it clears any value already held for that letter, such as a CSE/SPD
            // direction.
            when (s[o]) {
                'c' -> direction = value
                's' -> if (!speedSet) {
                    speedMph = value?.toDouble()
                    speedSet = true
                } else {
                    snowInches = value
                }
                'g' -> gustMph = value
                't' -> temperatureF = value
                'r' -> rainHundredths = value
                'p' -> rain24HundredthsT = value
                'P' -> rain24HundredthsP = value
                'h' -> humidity = value?.let { if (it == 0) 100 else it }
                'b' -> pressureTenthsMb = value
                'L' -> luminosity = value
                'l' -> luminosity = value?.plus(1000)
                '#' -> Unit // counted, not kept
            }
            // The count includes '#' fields and fields without a value.
            fieldCount++
            o += 1 + length
        }

        /**
         * Units convert on output: t077 gives (77 − 32) × 5 / 9 = 25 °C, b10132 gives 1013.2 hPa,
         * r010 gives 2.54 mm, and mph times 0.44704 gives m/s. Humidity h00 has already become
         * 100, and 'l' values have been raised by 1000.
         */
        val weather = AprsWeather(
            windDirectionDeg = direction?.takeIf { it in 0..360 },
            windSpeedMs = speedMph?.times(MPH_TO_MS),
            windGustMs = gustMph?.times(MPH_TO_MS),
            temperatureC = temperatureF?.let { (it - 32) * 5.0 / 9.0 },
            rain1hMm = rainHundredths?.times(HUNDREDTH_INCH_TO_MM),
            rain24hMm = rain24HundredthsT?.times(HUNDREDTH_INCH_TO_MM),
            rainSinceMidnightMm = rain24HundredthsP?.times(HUNDREDTH_INCH_TO_MM),
            humidityPercent = humidity,
            pressureHpa = pressureTenthsMb?.div(10.0),
            luminosityWm2 = luminosity,
            snow24hMm = snowInches?.times(INCH_TO_MM),
        )
        /**
         * end is the index of the first character not consumed, which callers use to cut the
         * comment.
         */
        return WeatherFields(weather, o, fieldCount)
    }

    /**
     * Month, day, hour, minute (MDHM) followed by weather fields, without a position.
     * A report without any recognized field is Unknown.
     */
    private fun parsePositionlessWeather(aprs: String): AprsPacket {
        // Layout is '_' followed by MMDDHHMM, so nine characters are needed, and weather fields
        // start at index 9.
        if (aprs.length < 9) return AprsPacket.Unknown("short weather report")
        fun months() = aprs.digitsOrNull(1, 3)
        fun days() = aprs.digitsOrNull(3, 5)
        fun hours() = aprs.digitsOrNull(5, 7)
        fun minutes() = aprs.digitsOrNull(7, 9)
        // Non-digit timestamp characters reject the whole report.
        val month = months() ?: return AprsPacket.Unknown("bad weather timestamp")
        val day = days() ?: return AprsPacket.Unknown("bad weather timestamp")
        val hour = hours() ?: return AprsPacket.Unknown("bad weather timestamp")
        val minute = minutes() ?: return AprsPacket.Unknown("bad weather timestamp")

        val fields = parseWeatherFields(aprs, 9, null, null)
        if (fields.fields == 0) return AprsPacket.Unknown("weather report with no fields")
        // Out-of-range values do not reject the report; they only leave the timestamp null.
        val timestamp = if (month in 1..12 && day in 1..31 && hour in 0..23 && minute in 0..59) {
            // MDHM: Zulu time.
            AprsTimestamp(month = month, day = day, hour = hour, minute = minute, isZulu = true)
        } else {
            null
        }
        return AprsPacket.Weather(
            weather = fields.weather,
            timestamp = timestamp,
            comment = aprs.text(fields.end).trim(),
        )
    }

    private fun parseStatus(aprs: String): AprsPacket {
        // DDHHMMz where the z marks Zulu time.
        if (aprs.length >= 8 && aprs[7] == 'z') {
            // Uses the same DDHHMMz layout as objects. If parseTimestamp rejects it, the digits
            // stay part of the status text returned below.
            val timestamp = parseTimestamp(aprs, 1)
            if (timestamp != null) {
                return AprsPacket.Status(aprs.text(8).trimEnd('\r', '\n'), timestamp)
            }
        }
        return AprsPacket.Status(aprs.text(1).trimEnd('\r', '\n'))
    }

    private fun parseObject(aprs: String): AprsPacket {
        // Layout is ';' plus a 9-character name plus '*' (alive) or '_' (killed) plus a
        // 7-character timestamp, so the position starts at index 18.
        if (aprs.length < 18) return AprsPacket.Unknown("short object")
        val live = when (aprs[10]) {
            '*' -> true
            '_' -> false
            else -> return AprsPacket.Unknown("bad object state")
        }
        val timestamp = parseTimestamp(aprs, 11) ?: return AprsPacket.Unknown("bad object timestamp")
        val body = parsePositionBody(aprs, 18) ?: return AprsPacket.Unknown("bad object position")
        // The name is indices 1..9 with trailing padding removed after UTF-8 decoding.
        return AprsPacket.ObjectReport(
            name = aprs.text(1, 10).trimEnd { it.isWhitespace() },
            alive = live,
            timestamp = timestamp,
            position = body.position,
            comment = body.comment,
            weather = body.weather,
        )
    }

    /**
     * Indices 4..10 are searched for the first '!' or '_', so the name has 3 to 9 characters, and
     * '!' marks a live item. Inputs too short for that search give an empty range and Unknown.
     */
    private fun parseItem(aprs: String): AprsPacket {
        // !, or _ ends the 3 to 9 character name.
        val endIndex = (4..minOf(9 + 1, aprs.length - 1))
            .firstOrNull { aprs[it] == '!' || aprs[it] == '_' }
            ?: return AprsPacket.Unknown("bad item name")
        val live = aprs[endIndex] == '!'
        val body = parsePositionBody(aprs, endIndex + 1) ?: return AprsPacket.Unknown("bad item position")
        return AprsPacket.Item(
            name = aprs.text(1, endIndex),
            alive = live,
            position = body.position,
            comment = body.comment,
        )
    }

    /**
     * Layout "T#seq,a1,a2,a3,a4,a5,bbbbbbbb comment": "T#005,199,000,255,073,123,01101001" gives
     * sequence "005", analog [199.0, 0.0, 255.0, 73.0, 123.0] and digital "01101001".
     */
    private fun parseTelemetry(aprs: String): AprsPacket {
        // Only "T#" counts as telemetry; any other text starting with 'T' is treated as having no
        // data type.
        if (!aprs.startsWith("T#")) return AprsPacket.Unknown("no APRS data type")
        val fields = aprs.text(2).trimEnd('\r', '\n').split(',')
        if (fields.size < 2) return AprsPacket.Unknown("short telemetry")
        // Up to five analog values follow the sequence; a non-numeric entry becomes null, and
        // fewer fields give a shorter list.
        val values = fields.subList(1, minOf(fields.size, 6)).map { it.trim().toDoubleOrNull() }
        val bitsField = fields.getOrNull(6)
        // The seventh field must start with eight binary digits. Whatever follows them becomes the
        // comment; otherwise the comment is empty.
        val bits = bitsField?.let { BITS.find(it)?.value }
        return AprsPacket.Telemetry(
            sequence = fields[0].trim(),
            analog = values,
            digital = bits,
            comment = if (bits != null) bitsField!!.substring(8).trim() else "",
        )
    }

    /**
     * Layout "}SOURCE>DEST,PATH:inner". The inner field is parsed with DEST as its destination, so
     * a Mic-E packet inside still decodes.
     */
    private fun parseThirdParty(info: ByteArray, aprs: String, depth: Int): AprsPacket {
        if (depth > 0) return AprsPacket.Unknown("nested third-party")
        // The first colon ends the header. Because indices in aprs equal byte offsets, the info
        // bytes after it form the inner field.
        val firstColon = aprs.indexOf(':')
        if (firstColon < 0) return AprsPacket.Unknown("bad third-party header")
        val header = aprs.substring(1, firstColon)
        val gt = header.indexOf('>')
        if (gt <= 0) return AprsPacket.Unknown("bad third-party header")
        val source = header.substring(0, gt)
        // pathParts[0] is the inner destination, and the remaining parts are returned as the path.
        val pathParts = header.substring(gt + 1).split(',')
        val viaCall = pathParts[0]
        // Rejects an empty destination and any space, control character, DEL or byte above 0x7F
        // anywhere in the header.
        if (viaCall.isEmpty() || header.any { it.code <= 0x20 || it.code >= 0x7f }) {
            return AprsPacket.Unknown("bad third-party header")
        }
        // The inner packet's destination is the first call after '>', without its SSID.
        val inner = parse(
            destinationCall = viaCall.substringBefore('-'),
            info = info.copyOfRange(firstColon + 1, info.size),
            depth = depth + 1,
        )
        return AprsPacket.ThirdParty(source, viaCall, pathParts.drop(1), inner)
    }

    /**
     * Day/hour/minute ('/' or 'z', Zulu only for 'z') or hour/minute/second ('h') timestamp
     * at [o], range-checked; null when malformed.
     */
    private fun parseTimestamp(aprs: String, o: Int): AprsTimestamp? {
        // Needs six digits plus a suffix at o..o+6. "092345z" gives day 9 at 23:45 Zulu, "092345/"
        // gives the same time as local, and "234517h" gives 23:45:17 Zulu.
        if (aprs.length < o + 7) return null
        val v1 = aprs.digitsOrNull(o, o + 2) ?: return null
        val v2 = aprs.digitsOrNull(o + 2, o + 4) ?: return null
        val v3 = aprs.digitsOrNull(o + 4, o + 6) ?: return null
        return when (aprs[o + 6]) {
            '/', 'z' -> if (v1 in 1..31 && v2 in 0..23 && v3 in 0..59) {
                AprsTimestamp(
                    day = v1,
                    hour = v2,
                    minute = v3,
                    isZulu = aprs[o + 6] == 'z',
                )
            } else {
                null
            }
            'h' -> if (v1 in 0..23 && v2 in 0..59 && v3 in 0..59) {
                AprsTimestamp(day = null, hour = v1, minute = v2, second = v3, isZulu = true)
            } else {
                null
            }
            else -> null
        }
    }

    /** Comment text without altitude, DAO and base-91 telemetry; the altitude is kept in metres. */
    private class Comment(raw: String) {
        /**
         * Only CR/LF is trimmed here; other whitespace is removed by the final trim after
         * decoding.
         */
        private val trimmed = raw.trimEnd('\r', '\n')

        /**
         * Only the first "/A=" match counts, so "/A=001234" gives 1234 ft ≈ 376.1 m; a negative
         * value has five digits after the minus sign.
         */
        private val altitude = ALTITUDE.find(trimmed)
        val altitudeMeters = altitude?.groupValues?.get(1)?.toIntOrNull()?.let { it * FEET_TO_M }

        val text: String = run {
            var rest = trimmed
            if (altitude != null) rest = rest.removeRange(altitude.range)
            // Removal happens on the one-character-per-byte string, so the ranges are byte ranges;
            // only the remainder is decoded as UTF-8 and trimmed.
            rest = DAO.replace(rest, "")
            rest = BASE91_TELEMETRY.replace(rest, "")
            rest.utf8().trim()
        }
    }

    /**
     * Result shared by the uncompressed and compressed parsers; only the uncompressed one sets
     * phg.
     */
    private class PositionBody(
        val position: AprsPosition,
        val weather: AprsWeather?,
        val comment: String,
        val phg: String?,
    )

    // --- Small helpers ---------------------------------------------------------------

    /** Bytes to characters, one byte per character. */
    private fun ByteArray.latin1(): String =
        String(CharArray(size) { (this[it].toInt() and 0xFF).toChar() })

    /** Takes each character as one byte and decodes the bytes as UTF-8. */
    private fun String.utf8(): String = ByteArray(length) { this[it].code.toByte() }.decodeToString()

    /** [utf8] text of [from] until [stop] (default: to the end; empty when degenerate). */
    private fun String.text(from: Int, stop: Int = length): String =
        if (from >= stop) "" else substring(from, stop).utf8()

    /**
     * '!'..'{' covers character codes 33..123, which are the 91 base-91 digits.
     */
    private fun Char.isBase91(): Boolean = this in BASE91_RANGE

    /**
     * Reads length characters as base-91 digits, most significant first, each digit being its code
     * minus 33; "#!" gives 2 × 91 + 0 = 182. It does not check the range itself.
     */
    private fun String.base91(from: Int, length: Int): Long {
        var result = 0L
        for (i in from until from + length) result = result * 91 + (this[i].code - '!'.code)
        return result
    }

    /** The int value when all of [from] until [until] are digits, else null. */
    private fun String.digitsOrNull(from: Int, until: Int): Int? {
        // Returns null, rather than throwing, when the range runs past the end.
        if (until > length) return null
        return if ((from until until).all { this[it] in '0'..'9' }) substring(from, until).toInt() else null
    }

    /** Digits with an optional leading minus sign as an int, else null. */
    private fun weatherValue(raw: String): Int? {
        val digits = raw.removePrefix("-")
        // "-12" gives −12 and "077" gives 77, while "-", "1.5" and "+5" give null.
        return raw.takeIf { digits.isNotEmpty() && digits.all { it in '0'..'9' } }?.toInt()
    }

    /**
     * Conversion factors: feet to metres, knots to mph, mph to m/s, hundredths of an inch to mm,
     * and inches to mm.
     */
    private const val FEET_TO_M = 0.3048
    private const val KNOTS_TO_MPH = 1.150779
    private const val MPH_TO_MS = 0.44704
    private const val HUNDREDTH_INCH_TO_MM = 0.254
    private const val INCH_TO_MM = 25.4

    /**
     * Both allow an optional '}' and up to five characters after the id, which are matched but not
     * returned.
     */
    private val ACK = Regex("""ack([A-Za-z0-9]{1,5})(?:\}[A-Za-z0-9]{0,5})?""")
    private val REJ = Regex("""rej([A-Za-z0-9]{1,5})(?:\}[A-Za-z0-9]{0,5})?""")
    // text, reply-ack (looked ahead), then the {id part and the id: "hi{12", "hi{12}" or "hi{12}AB".
    private val MESSAGE_ID = Regex("""^(.*?)(?=\{[A-Za-z0-9]{1,5}\}([A-Za-z0-9]{1,5})$|)(\{([A-Za-z0-9]{1,5})(?:\}[A-Za-z0-9]{0,5})?)?$""")
    private val TELEMETRY_DEFINITION = Regex("""^(PARM|UNIT|UNITS|EQNS|BITS)\.(.*)$""")
    /**
     * Anchored at the start of the extension: three digits, dots or spaces, a slash, then three
     * more.
     */
    private val COURSE_SPEED = Regex("""^([0-9. ]{3})/([0-9. ]{3})""")
    private val PHG = Regex("""^PHG[0-9]{4}""")
    private val RANGE_OR_DF = Regex("""^(?:RNG[0-9]{4}|DFS[0-9]{4})""")
    private val ALTITUDE = Regex("""/A=(-[0-9]{5}|[0-9]{6})""")
    /**
     * '!' plus a letter plus two characters from space to '{' plus '!'; every match is removed
     * from the comment.
     */
    private val DAO = Regex("""![A-Za-z][\x20-\x7b]{2}!""")
    /**
     * A pair of '|' enclosing 2 to 7 pairs of base-91 characters.
     */
    private val BASE91_TELEMETRY = Regex("""\|(?:[!-{]{2}){2,7}\|""")
    /**
     * Anchored at the start, so "01101001x" matches its first eight characters.
     */
    private val BITS = Regex("""^[01]{8}""")

    private val BASE91_RANGE = '!'..'{'
    /**
     * Indexed by 7 − messageBits, so a value of 7 maps to the first entry and 1 maps to the last.
     */
    private val MIC_E_STANDARD = listOf(
        "Off Duty", "En Route", "In Service", "Returning", "Committed", "Special", "Priority",
    )
}
