/*
 * Holds one identity row: names, an optional public key, a required private key, timestamps, and
 * protocol.
 */
package chat.ramble.db

public data class IdentityEntity(
  public val id: String,
  public val name: String,
  public val shortName: String,
  public val publicKey: ByteArray?,
  public val privateKey: ByteArray,
  public val createdAtMs: Long,
  public val updatedAtMs: Long,
  public val protocol: String,
)
