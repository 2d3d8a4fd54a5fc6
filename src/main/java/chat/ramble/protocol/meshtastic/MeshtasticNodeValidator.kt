/*
 * Classifies a node. Being unmessageable takes precedence over role, and only the CLIENT and
 * CLIENT_MUTE roles pass.
 */
package chat.ramble.protocol.meshtastic

object MeshtasticNodeValidator {
    private val VALID_ROLES = setOf("CLIENT", "CLIENT_MUTE")

    fun validate(role: String, isUnmessageable: Boolean): ValidationResult = when {
        isUnmessageable -> ValidationResult.Unmessageable
        role !in VALID_ROLES -> ValidationResult.InvalidRole(role)
        else -> ValidationResult.Valid
    }
}
