/*
 * Chooses the network and node for reaching a contact. Candidates come from the contact's network
 * presences matched to connection slots, or from same-protocol slots when none match.
 * resolveContactRoute then ranks them by the contact's last direct-message route and connection
 * state.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.pickerLabel

/**
 * Yields at most one candidate per presence and drops presences with no usable slot. The stable
 * sort moves connected candidates first but keeps their order otherwise.
 */
internal fun contactRouteCandidates(
    presences: List<ContactNetworkPresence>,
    slots: List<ConnectionSlot>,
): List<ContactRouteCandidate> = presences.mapNotNull { presence ->
            val candidateSlots = slots.filter { it.node?.networkId == presence.networkId }
            // Prefer the last node if connected, then any connected slot on the network,
            // then the last node on any slot of the network, then any slot on the network.
            val slot = candidateSlots.firstOrNull { it.node?.id == presence.lastNodeId && it.isConnected }
                ?: candidateSlots.firstOrNull { it.isConnected }
                ?: candidateSlots.firstOrNull { it.node?.id == presence.lastNodeId }
                ?: candidateSlots.firstOrNull()
                ?: return@mapNotNull null
            val node = slot.node ?: return@mapNotNull null
            ContactRouteCandidate(
                networkId = presence.networkId,
                networkName = node.network?.name.orEmpty(),
                nodeId = node.id,
                nodeLabel = node.pickerLabel(),
                isConnected = slot.isConnected,
            )
        }.sortedByDescending { it.isConnected }

/**
 * Connected slots are sorted first so that distinctBy keeps a connected slot for each network if
 * one exists. For example, A(net1, off) and B(net1, on) yield one net1 candidate built from B.
 */
internal fun introductionCandidates(
    contact: Contact,
    slots: List<ConnectionSlot>,
): List<ContactRouteCandidate> = slots
    .filter { it.node?.protocol == contact.protocol && it.node?.networkId != null }
    .sortedByDescending { it.isConnected }
    .distinctBy { it.node?.networkId }
    .mapNotNull { slot ->
        val node = slot.node ?: return@mapNotNull null
        val networkId = node.networkId ?: return@mapNotNull null
        ContactRouteCandidate(
            networkId = networkId,
            networkName = node.network?.name.orEmpty(),
            nodeId = node.id,
            nodeLabel = node.pickerLabel(),
            isConnected = slot.isConnected,
        )
    }
    .sortedByDescending { it.isConnected }

/**
 * Returns null when no last direct-message network is recorded or no candidate on it matches.
 */
internal fun preferredContactRoute(
    contact: Contact,
    candidates: List<ContactRouteCandidate>,
): ContactRouteCandidate? {
    val preferredNetworkId = contact.lastDmNetworkId ?: return null
    return candidates.firstOrNull {
        it.networkId == preferredNetworkId &&
            (it.nodeId == contact.lastDmNodeId || it.isConnected)
    }
}

internal fun resolveContactRoute(
    contact: Contact,
    presences: List<ContactNetworkPresence>,
    slots: List<ConnectionSlot>,
): ContactRouteResolution {
    // Introduction candidates are used only when no presence produced a candidate.
    val candidates = contactRouteCandidates(presences, slots)
        .ifEmpty { introductionCandidates(contact, slots) }
    if (candidates.isEmpty()) return ContactRouteResolution.None

    val preferredRoute = preferredContactRoute(contact, candidates)
    // A connected preferred route wins even if other networks are connected too.
    if (preferredRoute?.isConnected == true) {
        return ContactRouteResolution.Single(preferredRoute)
    }

    val connectedCandidates = candidates.filter { it.isConnected }
    return when {
        // Exactly one connected candidate is chosen automatically, whatever the total count.
        connectedCandidates.size == 1 && candidates.size == 1 ->
            ContactRouteResolution.Single(connectedCandidates.first())
        connectedCandidates.size == 1 && candidates.size > 1 ->
            ContactRouteResolution.Single(connectedCandidates.first())
        // The picker lists every candidate, including disconnected ones.
        connectedCandidates.size > 1 -> ContactRouteResolution.Picker(candidates)
        // From here no candidate is connected, so the preferred or only candidate needs a
        // connection. Two disconnected candidates with no preference fall through to the picker.
        preferredRoute != null -> ContactRouteResolution.ConnectRequired(preferredRoute)
        candidates.size == 1 -> ContactRouteResolution.ConnectRequired(candidates.first())
        else -> ContactRouteResolution.Picker(candidates)
    }
}
