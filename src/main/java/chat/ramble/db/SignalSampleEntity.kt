/*
 * Holds one timestamped sample for a contact, with every measured field nullable.
 */
package chat.ramble.db

data class SignalSampleEntity(
    val id: String,
    val contactId: String,
    val timestampMs: Long,
    val rssi: Long?,
    val snr: Double?,
    val networkId: String?,
    val nodeId: String?,
)
