/*
 * Holds one delivery-event row; fromContactId and errorCode may be null.
 */
package chat.ramble.db

public data class DeliveryEventEntity(
  public val id: String,
  public val messageId: String,
  public val kind: String,
  public val timestampMs: Long,
  public val fromContactId: String?,
  public val errorCode: Long?,
)
