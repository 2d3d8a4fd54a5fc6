/*
 * Outcome of a check: valid, unmessageable, or an invalid role carrying its name.
 */
package chat.ramble.protocol.meshtastic

/** Result of a validation check. */
sealed class ValidationResult {
    object Valid : ValidationResult()
    object Unmessageable : ValidationResult()
    data class InvalidRole(val role: String) : ValidationResult()
}
