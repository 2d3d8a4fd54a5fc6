/*
 * Switches the hop-label source on protocol: either a fixed empty map or a live mix of the
 * contacts and relay-presence flows, shaped by a protocol-specific transform.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Hop labels keyed by the wire [NodeProtocol]. A null protocol yields an
 * empty map; otherwise contacts and relay presence are combined and
 * repeated equal results are dropped ([distinctUntilChanged]).
 */
internal fun ContactDetailViewModel.hopLabelsFlatMap(
    protocol: chat.ramble.domain.model.NodeProtocol?,
): kotlinx.coroutines.flow.Flow<Map<String, Int>> =
    if (protocol == null) {
        // Emits once and completes.
        kotlinx.coroutines.flow.flowOf(emptyMap())
    } else {
        // Emits after both inputs have emitted, then again whenever either changes.
        combine(contacts, relayPresenceByContactId, hopLabelsTransform(protocol))
            .distinctUntilChanged()
    }
