/*
 * Holds one contact id paired with one group id.
 */
package chat.ramble.db

public data class SelectAll(
  public val contactId: String,
  public val groupId: String,
)
