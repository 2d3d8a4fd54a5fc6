/*
 * Holds one row with a contact, a nullable network id and JSON path text.
 */
package chat.ramble.db

data class SelectDistinctInboundSince(
  val contactId: String,
  val networkId: String?,
  val pathJson: String,
)
