/*
 * Maps one 31-column row, delivered as an Any? array, to a MessageEntity. Its vararg invoke
 * validates the length and casts slot i to the type of parameter i. It then delegates to the typed
 * operator invoke, which forwards everything in order to the MessageEntity constructor. Reordering
 * any one of these three lists silently swaps fields of the same type, such as body and subject.
 */
package chat.ramble.db

import kotlin.jvm.functions.FunctionN

// Row mapper with 31 columns, beyond the Function22 limit, so it goes through FunctionN.
internal object SelectRepliesMapper : FunctionN<MessageEntity> {
  /**
   * Kept in step with the length check and the parameter list; all three read 31.
   */
  override val arity: Int = 31

  override fun invoke(vararg parameters: Any?): MessageEntity {
    // Rejects any array whose length is not 31, so the indexing below cannot go out of bounds.
    if (parameters.size != 31) throw IllegalArgumentException("Expected 31 arguments")
    // Slot 5 holding an Int becomes a Long via toLong(), because non-null integers are read as
    // Number. Slot 19 holding an Int instead throws, because the nullable Long columns use a plain
    // cast. A null in a non-null slot fails the cast as well.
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
   * Typed entry point that performs no validation and just forwards all 31 values in order.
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
