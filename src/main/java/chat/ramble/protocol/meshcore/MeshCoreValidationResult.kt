package chat.ramble.protocol.meshcore

/**
 * Validation outcome: Valid, or InvalidRole carrying the rejected role string.
 */
sealed class MeshCoreValidationResult {
    object Valid : MeshCoreValidationResult()
    data class InvalidRole(val role: String) : MeshCoreValidationResult()
}
