/*
 * Pairs a channel id with lastMs, a millisecond timestamp that may be null.
 */
package chat.ramble.db

public data class LastChannelPostsFromContact (
  public val channelId: String,
  public val lastMs: Long?,
)
