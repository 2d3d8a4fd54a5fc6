/*
 * Creates a MessageEntity from 31 positional message values. Values pass from the vararg invoke,
 * which checks the count and casts each slot, to the typed invoke, which assigns each one to the
 * MessageEntity property of the same meaning. Index order, parameter order and arity must all
 * agree for a value to land in the right field.
 */
package chat.ramble.db

import kotlin.jvm.functions.FunctionN

internal object MessageQueriesSelectForDm : FunctionN<MessageEntity> {
  /**
   * The number of values expected by both invoke methods.
   */
  override val arity: Int = 31

  /**
   * recipient_id may be null and is stored as given; every other nullable parameter is likewise
   * copied without a default.
   */
  fun invoke(
    id: String,
    channel_id: String?,
    recipient_id: String?,
    nodeId: String,
    fromContactId: String,
    timestamp_sec: Long,
    body: String,
    reply_to_id: String?,
    reactionsJson: String,
    hop_count: Long,
    rssi: Long?,
    path_hops: Long?,
    snr: Double?,
    sender_name: String?,
    pathNodeIdsJson: String,
    path_length: Long,
    repeaterIdsJson: String,
    repeat_count: Long,
    sendState: String,
    acked_at_sec: Long?,
    read_at_sec: Long?,
    edited_at_sec: Long?,
    edited_from_id: String?,
    expires_at_sec: Long?,
    created_at_sec: Long,
    updated_at_sec: Long,
    attachment_uri: String?,
    mime_type: String?,
    attachment_name: String?,
    pathReceptionsJson: String,
    received_at_sec: Long?,
  ): MessageEntity = MessageEntity(
    id = id,
    channelId = channel_id,
    recipientId = recipient_id,
    nodeId = nodeId,
    fromContactId = fromContactId,
    timestampSec = timestamp_sec,
    body = body,
    replyToId = reply_to_id,
    reactionsJson = reactionsJson,
    hopCount = hop_count,
    rssi = rssi,
    pathHops = path_hops,
    snr = snr,
    senderName = sender_name,
    pathNodeIdsJson = pathNodeIdsJson,
    pathLength = path_length,
    repeaterIdsJson = repeaterIdsJson,
    repeatCount = repeat_count,
    sendState = sendState,
    ackedAtSec = acked_at_sec,
    readAtSec = read_at_sec,
    editedAtSec = edited_at_sec,
    editedFromId = edited_from_id,
    expiresAtSec = expires_at_sec,
    createdAtSec = created_at_sec,
    updatedAtSec = updated_at_sec,
    attachmentUri = attachment_uri,
    mimeType = mime_type,
    attachmentName = attachment_name,
    pathReceptionsJson = pathReceptionsJson,
    receivedAtSec = received_at_sec,
  )

  /**
   * For example, an array whose index 9 holds the Int 2 yields hopCount 2L through toLong(). An
   * Int at index 10 fails the cast to Long?, because that slot is not widened.
   */
  override fun invoke(vararg args: Any?): MessageEntity {
    // The exception message names the expected count, 31, and nothing is cast before this check
    // passes.
    if (args.size != 31) throw IllegalArgumentException("Expected 31 arguments")
    return invoke(
      args[0] as String,
      args[1] as String?,
      args[2] as String?,
      args[3] as String,
      args[4] as String,
      (args[5] as Number).toLong(),
      args[6] as String,
      args[7] as String?,
      args[8] as String,
      (args[9] as Number).toLong(),
      args[10] as Long?,
      args[11] as Long?,
      args[12] as Double?,
      args[13] as String?,
      args[14] as String,
      (args[15] as Number).toLong(),
      args[16] as String,
      (args[17] as Number).toLong(),
      args[18] as String,
      args[19] as Long?,
      args[20] as Long?,
      args[21] as Long?,
      args[22] as String?,
      args[23] as Long?,
      (args[24] as Number).toLong(),
      (args[25] as Number).toLong(),
      args[26] as String?,
      args[27] as String?,
      args[28] as String?,
      args[29] as String,
      args[30] as Long?,
    )
  }
}
