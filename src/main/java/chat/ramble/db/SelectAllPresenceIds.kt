package chat.ramble.db

/**
 * A (contact, network) presence pair.
 */
public data class SelectAllPresenceIds(
  public val contactId: String,
  public val networkId: String,
)
