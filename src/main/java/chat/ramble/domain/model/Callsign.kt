/*
 * Validates and normalizes amateur callsigns before they are stored. normalize trims and
 * uppercases the input. validationError normalizes again by itself and returns the first failing
 * rule as user-facing text, or null when all rules pass. isValid only checks for that null.
 */
package chat.ramble.domain.model

/**
 * Callsign rules: letters and digits only, 3 to 6 characters, at least one
 * letter and one digit. Prefixed/portable forms (`K1ABC/M`) validate as
 * invalid.
 */
object Callsign {

    const val MIN_LENGTH = 3
    const val MAX_LENGTH = 6

    /** Placeholder callsign; never valid. */
    const val PLACEHOLDER = "N0CALL"

    private val PLACEHOLDERS = setOf("N0CALL", "NOCALL", "MYCALL")

    /** Uppercase + trim, the canonical stored form. */
    fun normalize(input: String): String = input.trim().uppercase()

    /**
     * Null when [input] is a valid callsign, otherwise a short hint
     * suitable as error text. Works on raw or normalized input.
     */
    fun validationError(input: String): String? {
        val s = normalize(input)
        // Checks run in order and the first match wins, so "k1abc-7" reports the SSID hint rather
        // than the character rule.
        return when {
            s.isEmpty() -> "Enter your callsign."
            s.contains('-') ->
                "Enter the callsign without an SSID: K1ABC, not K1ABC-7."
            // Uppercasing has already happened, so lowercase letters pass here, while the slash in
            // K1ABC/M fails.
            s.any { it !in 'A'..'Z' && it !in '0'..'9' } ->
                "Use letters and digits only."
            s.length < MIN_LENGTH || s.length > MAX_LENGTH ->
                "A callsign is 3 to 6 characters."
            !s.any { it in 'A'..'Z' } || !s.any { it in '0'..'9' } ->
                "A callsign has at least one letter and one digit."
            // Of the three placeholders, only N0CALL reaches this check. NOCALL and MYCALL contain
            // no digit and are rejected earlier by the letter-and-digit rule.
            s in PLACEHOLDERS -> "$s is a placeholder, not a callsign."
            else -> null
        }
    }

    fun isValid(input: String): Boolean = validationError(input) == null
}
