/*
 * Plain value row of a DM contact id with message fields; isOutgoing is a Long, and hops may be
 * null.
 */
package chat.ramble.db

public data class LastMessagePerDmContact (
  public val dmContactId: String,
  public val isOutgoing: Long,
  public val sendState: String,
  public val hops: Long?,
  public val timestampMs: Long,
)
