package chat.ramble.db

/**
 * Row pairing an id with its hexUserId and protocol.
 */
public data class SelectAllHexToId(
  public val id: String,
  public val hexUserId: String,
  public val protocol: String,
)
