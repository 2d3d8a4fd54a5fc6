/*
 * Turns the selected key pair into a live fingerprint map. flatMapLatest drops the previous
 * subscription whenever the pair changes.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlin.collections.emptyMap

/**
 * Observes relay byte fingerprints for a specific prefix within a network.
 * Emits an empty map when no pair is selected or the underlying repository method
 * returns null.
 *
 * Consumes:
 * - [Pair<networkId, fingerprintPrefix>]: null short-circuits to empty map.
 */
@OptIn(ExperimentalCoroutinesApi::class)
val ChatViewModel.relayFingerprintsFlow: Flow<Map<String, chat.ramble.domain.model.RelayFingerprintInfo>>
    get() = relayFingerprintKey.flatMapLatest { pair ->
        if (pair == null) flowOf(emptyMap())
        else {
            // The first component is the network id and the second is the prefix.
            val (id, prefix) = pair
            // The repository takes the prefix first and the network id second, the reverse of the
            // pair's order.
            contactRepository.observeRelayByteFingerprints(prefix, id) ?: flowOf(emptyMap())
        }
    }
