/*
 * Serializable relay hex id with optional per-packet link metrics, each defaulting to null.
 */
package chat.ramble.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RelayInfo(
    val hexId: String,
    val rssi: Int? = null,
    val snr: Float? = null,
    val hops: Int? = null,
    val timestampMs: Long? = null,
    val txAttempts: Int? = null,
)
