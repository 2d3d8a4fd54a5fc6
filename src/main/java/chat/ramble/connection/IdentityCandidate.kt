/*
 * Holds names with key bytes; the public key may be null, the private key not.
 */
package chat.ramble.connection

data class IdentityCandidate(
    val name: String,
    val shortName: String,
    val publicKey: ByteArray?,
    val privateKey: ByteArray,
)
