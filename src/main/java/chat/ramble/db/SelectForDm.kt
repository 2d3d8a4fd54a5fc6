/*
 * Holds one row with ids, kind, timestamp, node id, and a nullable sender contact and error code.
 */
package chat.ramble.db

data class SelectForDm(
  val id: String,
  val messageId: String,
  val kind: String,
  val timestampMs: Long,
  val fromContactId: String?,
  val errorCode: Long?,
  val nodeId: String,
)
