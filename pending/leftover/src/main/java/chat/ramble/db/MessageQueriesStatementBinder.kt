/*
 * Holds the 31 column values of one message so they can be bound to a prepared statement later.
 * The instance is itself a function of SqlPreparedStatement, so it can be passed wherever such a
 * callback is expected. Calling it forwards every stored value, followed by the statement, to
 * MessageQueries.bindMessage.
 */
package chat.ramble.db

import app.cash.sqldelight.db.SqlPreparedStatement

internal class MessageQueriesStatementBinder(
  val id: String,
  val channelId: String?,
  val recipientId: String?,
  val nodeId: String,
  val fromContactId: String,
  val timestampSec: Long,
  val body: String,
  val replyToId: String?,
  val reactionsJson: String,
  val hopCount: Long,
  val rssi: Long?,
  val pathHops: Long?,
  val snr: Double?,
  val senderName: String?,
  val pathNodeIdsJson: String,
  val pathLength: Long,
  val repeaterIdsJson: String,
  val repeatCount: Long,
  val sendState: String,
  val ackedAtSec: Long?,
  val readAtSec: Long?,
  val editedAtSec: Long?,
  val editedFromId: String?,
  val expiresAtSec: Long?,
  val createdAtSec: Long,
  val updatedAtSec: Long,
  val attachmentUri: String?,
  val mimeType: String?,
  val attachmentName: String?,
  val pathReceptionsJson: String,
  val receivedAtSec: Long?,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement) {
    // Argument order must match bindMessage's parameter order exactly. Neighbouring values share
    // types, such as several String? and Long? in a row, so a swapped pair would still compile but
    // bind the wrong columns.
    MessageQueries.bindMessage(id, channelId, recipientId, nodeId, fromContactId, timestampSec, body, replyToId, reactionsJson, hopCount, rssi, pathHops, snr, senderName, pathNodeIdsJson, pathLength, repeaterIdsJson, repeatCount, sendState, ackedAtSec, readAtSec, editedAtSec, editedFromId, expiresAtSec, createdAtSec, updatedAtSec, attachmentUri, mimeType, attachmentName, pathReceptionsJson, receivedAtSec,  statement)
  }
}
