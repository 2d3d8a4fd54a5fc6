package chat.ramble.db

/**
 * Per-pair × relay-vector-byte fingerprint stats: sample count plus RSSI/SNR
 * statistics for a node, keyed by network, node and relay byte.
 */
data class RelayByteFingerprintEntity(
    val networkId: String,
    val nodeId: String,
    val relayByte: String,
    val sampleCount: Long,
    val rssiMean: Double?,
    val rssiVar: Double,
    val snrMean: Double?,
    val updatedMs: Long,
)
