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

/**
 * The tx attempts of the earliest relay that rebroadcast the packet: among relays with
 * `txAttempts > 0`, the one with the smallest timestamp (a missing timestamp sorts last).
 * Null when no relay rebroadcast it.
 */
fun firstRepeatTxAttempts(relays: List<RelayInfo>): Int? =
    relays
        .filter { (it.txAttempts ?: 0) > 0 }
        .minByOrNull { it.timestampMs ?: Long.MAX_VALUE }
        ?.txAttempts
