package chat.ramble.db

/**
 * One radio sample (rssi / snr) of a specific relay as seen from a specific node in a network.
 */
public data class RelaySignalSampleEntity(
  public val id: String,
  public val networkId: String,
  public val nodeId: String,
  public val relayHex: String,
  public val timestampMs: Long,
  public val rssi: Long?,
  public val snr: Double?,
)
