/*
 * Turns one reply row, passed in as an untyped 31-slot argument array, into a MessageEntity. The
 * vararg invoke checks the slot count, casts each slot by position and forwards to the typed
 * invoke. The typed invoke passes every value positionally to the MessageEntity constructor.
 * Nothing is matched by name, so the array order, the parameter order and the constructor order
 * must stay aligned.
 */
package chat.ramble.db

import kotlin.jvm.functions.FunctionN

// Row mapper with 31 columns, beyond the Function22 limit, so it goes through FunctionN.
internal object SelectRecentFromContactMapper : FunctionN<MessageEntity> {
  /**
   * Must equal both the size check in invoke and the count of typed parameters below.
   */
  override val arity: Int = 31

  override fun invoke(vararg parameters: Any?): MessageEntity {
    // A wrong-sized array stops here with IllegalArgumentException, before any index or cast error
    // can occur.
    if (parameters.size != 31) throw IllegalArgumentException("Expected 31 arguments")
    // Non-null integer slots (5, 9, 15, 17, 24, 25) go through Number.toLong, so a boxed Int is
    // widened. Nullable Long slots and the Double at 12 are cast directly and throw
    // ClassCastException unless the slot holds that exact type or null.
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
   * Builds the entity from typed values with no checks; each argument reaches MessageEntity
   * unchanged.
   */
  public operator fun invoke(
    id: String,
    conversationId: String?,
    toContactId: String?,
    nodeId: String,
    fromContactId_: String,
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
    fromContactId_,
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
