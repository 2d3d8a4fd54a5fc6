/*
 * One radio reading tied to a contact and a time, where every signal and network field may be
 * null.
 */
package chat.ramble.domain.model

data class SignalSample(
    val id: String,
    val contactId: String,
    val timestampMs: Long,
    val rssi: Int? = null,
    val snr: Float? = null,
    val networkId: String? = null,
    val nodeId: String? = null,
)
