package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow

/**
 * MeshCore and APRS contacts surface the outbound-route badge; any other
 * or null protocol emits a single null.
 */
internal fun ContactDetailViewModel.outboundBadgeFlatMap(
    protocol: chat.ramble.domain.model.NodeProtocol?,
): Flow<OutboundPathBadge?> =
    if (protocol == chat.ramble.domain.model.NodeProtocol.MESHCORE ||
        protocol == chat.ramble.domain.model.NodeProtocol.APRS
    ) outboundPathBadgeFlow() else kotlinx.coroutines.flow.flowOf(null)
