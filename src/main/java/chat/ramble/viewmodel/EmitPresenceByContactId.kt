/*
 * Forwards presence updates into the collector, using per-network presence when a network id is
 * given and otherwise the freshest presence by contact id.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun emitPresenceByContactId(
    model: NetworkTestViewModel,
    collector: FlowCollector<Any?>,
    networkId: String?,
) {
    collector.emitAll(
        (networkId?.let(model.contactRepository::observePresenceByContactIdForNetwork)
            ?: model.contactRepository.observeFreshestPresenceByContactId()),
    )
}
