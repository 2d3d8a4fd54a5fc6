/*
 * Accepts only the COMPANION role, case-insensitively. Any other role is returned as InvalidRole
 * with its original spelling.
 */
package chat.ramble.protocol.meshcore

object MeshCoreNodeValidator {
    fun validate(role: String): MeshCoreValidationResult =
        if (role.uppercase() == "COMPANION") {
            MeshCoreValidationResult.Valid
        } else {
            MeshCoreValidationResult.InvalidRole(role)
        }
}
