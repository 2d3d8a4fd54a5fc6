/*
 * Rebuilds a MessageEntity from a 31-value row given as an untyped array. The vararg form checks
 * the length, casts each position to its expected type and calls the typed invoke. The typed
 * invoke hands the values positionally to the MessageEntity constructor. The positions are the
 * only link between a column and a field, so any edit must touch the casts, the parameters and the
 * constructor call together.
 */
package chat.ramble.db

import kotlin.jvm.functions.FunctionN

// Row mapper with 31 columns, beyond the Function22 limit, so it goes through FunctionN.
internal object SelectTwinInConversationMapper : FunctionN<MessageEntity> {
  /**
   * Same 31 as the length check and the typed parameter count; change them together.
   */
  override val arity: Int = 31

  override fun invoke(vararg parameters: Any?): MessageEntity {
    // Guards the positional casts: a mismatched length throws IllegalArgumentException.
    if (parameters.size != 31) throw IllegalArgumentException("Expected 31 arguments")
    // Non-null integer columns accept any Number and convert with toLong(); for example, an Int 3
    // at slot 15 yields hopCount 3L. Nullable Long columns and the Double at slot 12 need that
    // exact boxed type or null, or the cast throws.
    return invoke(
      parameters[0] as String,
      parameters[1] as String?,
      parameters[2] as String?,
      parameters[3] as String,
      parameters[4] as String,
      (parameters[5] as Number).toLong(),
      parameters[6] as String,
      parameters[7] as String?,
      parameters[8] as String,
      (parameters[9] as Number).toLong(),
      parameters[10] as Long?,
      parameters[11] as Long?,
      parameters[12] as Double?,
      parameters[13] as String?,
      parameters[14] as String,
      (parameters[15] as Number).toLong(),
      parameters[16] as String,
      (parameters[17] as Number).toLong(),
      parameters[18] as String,
      parameters[19] as Long?,
      parameters[20] as Long?,
      parameters[21] as Long?,
      parameters[22] as String?,
      parameters[23] as Long?,
      (parameters[24] as Number).toLong(),
      (parameters[25] as Number).toLong(),
      parameters[26] as String?,
      parameters[27] as String?,
      parameters[28] as String?,
      parameters[29] as String,
      parameters[30] as Long?,
    )
  }

  /**
   * Direct typed construction; the values are passed to MessageEntity untouched and in the
   * declared order.
   */
  public operator fun invoke(
    id: String,
    conversationId: String?,
    toContactId: String?,
    nodeId: String,
    fromContactId: String,
    timestamp: Long,
    body: String,
    subject: String?,
    reactionsJson: String,
    editedAt: Long,
    readAt: Long?,
    deliveredAt: Long?,
    snr: Double?,
    pathHash: String?,
    pathNodeIdsJson: String,
    hopCount: Long,
    repeaterIdsJson: String,
    retryCount: Long,
    sendState: String,
    ackedAt: Long?,
    expiresAt: Long?,
    priority: Long?,
    ackHash: String?,
    parentTimestamp: Long?,
    createdAt: Long,
    updatedAt: Long,
    mediaUrl: String?,
    mediaMimeType: String?,
    mediaName: String?,
    pathReceptionsJson: String,
    sequence: Long?,
  ): MessageEntity = MessageEntity(
    id,
    conversationId,
    toContactId,
    nodeId,
    fromContactId,
    timestamp,
    body,
    subject,
    reactionsJson,
    editedAt,
    readAt,
    deliveredAt,
    snr,
    pathHash,
    pathNodeIdsJson,
    hopCount,
    repeaterIdsJson,
    retryCount,
    sendState,
    ackedAt,
    expiresAt,
    priority,
    ackHash,
    parentTimestamp,
    createdAt,
    updatedAt,
    mediaUrl,
    mediaMimeType,
    mediaName,
    pathReceptionsJson,
    sequence,
  )
}
