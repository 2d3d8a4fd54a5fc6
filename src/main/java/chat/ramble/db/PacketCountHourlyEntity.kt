/*
 * One network's hourly bucket, holding packet and duplicate counts.
 */
package chat.ramble.db

public data class PacketCountHourlyEntity(
  public val networkId: String,
  public val bucketStartMs: Long,
  public val count: Long,
  public val duplicates: Long,
)
