/*
 * Builds APRS info fields as UTF-8 bytes for messages, acks, uncompressed positions and statuses.
 * Invalid input is rejected with IllegalArgumentException rather than altered. The sanitize
 * functions are the repair step: callers clean raw text with them first. Each builder then
 * requires that its text is already unchanged by sanitizing before checking its UTF-8 byte length
 * against the matching cap. Positions pass each axis through coordinate, which yields the DDMM.HH
 * or DDDMM.HH form with optional ambiguity blanks.
 */
package chat.ramble.protocol.aprs

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Encodes APRS messages, acks, positions and statuses. Enforces the payload rules:
 *   * Free text cannot contain `|`, `~`, control characters or DEL.
 *   * Message addressee is space-padded to **9** characters.
 *   * Message text is capped at **67** bytes.
 *   * Message id is 1 to 5 alphanumeric characters.
 *
 * Pure: produces the UTF-8 info field, including the `:addressee:` header of messages.
 */
object AprsEncoder {
    /**
     * Counted in UTF-8 bytes, not characters, so multi-byte text reaches it sooner: 34 two-byte
     * characters make 68 bytes and are rejected.
     */
    const val MESSAGE_TEXT_MAX_BYTES = 67
    /**
     * Addressees are padded to this width, so the message header is always a colon, nine
     * characters and a colon.
     */
    const val ADDRESSEE_MAX_LENGTH = 9

    // Position: comment cap is 43 bytes; the position payload is the uncompressed format.
    const val POSITION_COMMENT_MAX_BYTES = 43
    /**
     * Counted over the status text only, without the leading '>'.
     */
    const val STATUS_MAX_BYTES = 62

    /**
     * Anchored, so ids of 1 to 5 ASCII letters or digits pass, while an empty id or a
     * six-character id fails.
     */
    private val MESSAGE_ID = Regex("^[A-Za-z0-9]{1,5}$")

    /** [sanitizeFreeText] plus removal of `{`, the message-id separator. */
    fun sanitizeMessageText(text: String): String = sanitizeFreeText(text).filter { it != '{' }

    /**
     * Control characters, reserved [`|`, `~`], and DEL are removed from free text
     * destined for the on-air info field — messages via [message]/[sanitizeMessageText],
     * statuses and comments via [status]/[position].
     * CR/LF are first converted to a single space so the lines of a multi-line text
     * are not glued together.
     */
    fun sanitizeFreeText(text: String): String = text
        .replace("\r\n", " ")
        .replace('\r', ' ')
        .replace('\n', ' ')
        .filter { it != '|' && it != '~' && it >= ' ' && it != '\u007F' }

    /**
     * An APRS message addressed to [addressee], with text [text] and optional [messageId].
     * Throws [IllegalArgumentException] if [addressee] is invalid, [text] holds a reserved
     * character or exceeds the byte cap, or [messageId] is malformed — callers should
     * [sanitizeMessageText] raw text first.
     */
    fun message(addressee: String, text: String, messageId: String?): ByteArray {
        // Requires 1 to 9 characters from '!' to '~' except ':', which excludes spaces and the
        // colon that closes the padded field.
        require(addressee.isNotEmpty() && addressee.length < ADDRESSEE_MAX_LENGTH + 1 && addressee.all { it >= '!' && it < '\u007F' && it != ':' }) { "Bad addressee: $addressee" }
        // Text must already be sanitized; the comparison rejects '{', '|', '~', control characters
        // and DEL instead of silently dropping them.
        require(sanitizeMessageText(text) == text) { "Message text contains reserved characters" }
        require(text.encodeToByteArray().size <= MESSAGE_TEXT_MAX_BYTES) { "Message text over $MESSAGE_TEXT_MAX_BYTES bytes" }
        require(messageId == null || MESSAGE_ID.matches(messageId)) { "Bad message ID: $messageId" }
        // A null id appends nothing, so the message ends right after its text.
        val id = if (messageId == null) "" else "{$messageId"
        // Example: addressee N0CALL, text hi and id 12 give ':N0CALL   :hi{12'.
        return ":${addressee.padEnd(ADDRESSEE_MAX_LENGTH)}:$text$id".encodeToByteArray()
    }

    /** An APRS delivery ack for message [messageId] sent to [addressee]. */
    fun ack(addressee: String, messageId: String): ByteArray {
        require(addressee.isNotEmpty() && addressee.length < ADDRESSEE_MAX_LENGTH + 1 && addressee.all { it >= '!' && it < '\u007F' && it != ':' }) { "Bad addressee: $addressee" }
        require(MESSAGE_ID.matches(messageId)) { "Bad message ID: $messageId" }
        // Same addressee rule as message, but the id is mandatory: N0CALL and 12 give ':N0CALL
        // :ack12'.
        return ":${addressee.padEnd(ADDRESSEE_MAX_LENGTH)}:ack$messageId".encodeToByteArray()
    }

    /**
     * An uncompressed APRS position report. [ambiguity] 0..4 blanks that many trailing
     * digits of the minutes (sent as spaces; 0 = exact). [messaging] picks `=`
     * (messaging-capable) over `!`.
     */
    fun position(
        latitude: Double,
        longitude: Double,
        symbol: AprsSymbol,
        ambiguity: Int,
        comment: String,
        messaging: Boolean = true,
    ): ByteArray {
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0) { "Position out of range" }
        require(ambiguity in 0..4) { "Ambiguity $ambiguity out of range" }
        require(sanitizeFreeText(comment) == comment) { "Comment contains reserved characters" }
        require(comment.encodeToByteArray().size <= POSITION_COMMENT_MAX_BYTES) { "Comment over $POSITION_COMMENT_MAX_BYTES bytes" }
        // coordinate works on the absolute value, so the hemisphere letter carries the sign;
        // exactly 0.0 counts as N or E.
        val lat = coordinate(latitude, degreeDigits = 2, ambiguity) + (if (latitude >= 0) 'N' else 'S')
        val lon = coordinate(longitude, degreeDigits = 3, ambiguity) + (if (longitude >= 0) 'E' else 'W')
        val type = if (messaging) '=' else '!'
        // Example, for a symbol with table '/' and code '-': 49.058333, -72.029167 at ambiguity 0
        // give '=4903.50N/07201.75W-' followed by the comment.
        return "$type$lat${symbol.table}$lon${symbol.code}$comment".encodeToByteArray()
    }

    /** A plain APRS status report (`>`). */
    fun status(text: String): ByteArray {
        require(sanitizeFreeText(text) == text) { "Status contains reserved characters" }
        require(text.encodeToByteArray().size <= STATUS_MAX_BYTES) { "Status over $STATUS_MAX_BYTES bytes" }
        // A status is just '>' and the text; there is no timestamp.
        return ">$text".encodeToByteArray()
    }

    /**
     * Format a degree value as DDMM.HH (with [degreeDigits] degree digits). Hundredths of
     * minutes are rounded at ambiguity 0 and truncated otherwise; ambiguity replaces that
     * many trailing minute digits with spaces, leaving the decimal point in place.
     */
    private fun coordinate(value: Double, degreeDigits: Int, ambiguity: Int): String {
        val a = abs(value)
        var degrees = floor(a).toInt()
        // The fractional degree in hundredths of a minute: 0.5 degrees is 3000, that is 30.00
        // minutes.
        val centi = (a - degrees) * 6000.0
        // Rounding can reach 6000, for example 0.99999 degrees gives 5999.94, which rounds up;
        // floor keeps ambiguous values at 5999 or below.
        var centiInt = if (ambiguity == 0) centi.roundToInt() else floor(centi).toInt()
        // Carries a rounded 6000 into the degrees, so 0.99999 becomes 01 degrees and 00.00
        // minutes.
        if (centiInt >= 6000) {
            degrees += 1
            centiInt -= 6000
        }
        // The four digits MMHH drop as many trailing digits as the ambiguity and are padded back
        // with spaces: 3075 at ambiguity 2 gives '30  '.
        var minutes = centiInt.toString().padStart(4, '0').substring(0, 4 - ambiguity) + " ".repeat(ambiguity)
        // Splits into MM, a point and HH, so ambiguity 3 turns '3   ' into 'DD3 .  '; degrees are
        // zero-padded, so 5 degrees of latitude prints as '05'.
        return "${degrees.toString().padStart(degreeDigits, '0')}${minutes.substring(0, 2)}.${minutes.substring(2)}"
    }
}
