/*
 * Models the results of reading the device identity, and callers branch on the subtype.
 */
package chat.ramble.protocol.meshcore

/**
 * Result of reading the identity from the device.
 */
sealed class MeshCoreIdentityOutcome {
    /** Feature disabled. */
    object Disabled : MeshCoreIdentityOutcome()

    /** No answer from the device. */
    object NoAnswer : MeshCoreIdentityOutcome()

    /** privateKey == null means the device has no identity (Not found). */
    data class Ok(val privateKey: ByteArray? = null) : MeshCoreIdentityOutcome()

    /** The device rejected the request with [code]. */
    data class Rejected(val code: MeshCoreErrorCode?) : MeshCoreIdentityOutcome()

    /**
     * True only for Rejected with ILLEGAL_ARGUMENT; a Rejected whose code is null gives false.
     */
    val isKeyRejection: Boolean
        get() = this is Rejected && code == MeshCoreErrorCode.ILLEGAL_ARGUMENT
}
