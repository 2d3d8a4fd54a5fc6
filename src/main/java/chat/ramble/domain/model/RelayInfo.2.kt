package chat.ramble.domain.model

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
