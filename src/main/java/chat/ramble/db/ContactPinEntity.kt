/*
 * Holds one pin of a contact within a conversation, with its type and an optional hidden time.
 */
package chat.ramble.db

data class ContactPinEntity(
  val contactId: String,
  val conversationKey: String,
  val pinType: String,
  val hiddenAtMs: Long?,
)
