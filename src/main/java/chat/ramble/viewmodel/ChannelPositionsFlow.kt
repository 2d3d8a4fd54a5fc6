/*
 * Streams map nodes for a channel's network, or a single empty list when there is no network id.
 * Heard contact ids, all contacts, relay ids and the minuteTicks flow are combined, so the nodes
 * are rebuilt on every tick as well as on data changes.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelMapNode
import chat.ramble.domain.model.minuteTicks
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

@Suppress("UNCHECKED_CAST")
internal suspend fun FlowCollector<Any?>.emitChannelPositions(networkId: String?, model: ChatViewModel) {
    val flow = if (networkId == null) {
        flowOf(emptyList<ChannelMapNode>())
    } else {
        // distinctUntilChanged drops equal relay sets, so an update that adds no relay does not
        // rebuild the nodes.
        val relayIdsFlow = combine(
            model.messages,
            model.activityRecords,
            model.contacts,
            model.relayPresenceByContactId,
            model.relayByteFingerprints,
        ) { messages, activities, contacts, presences, fingerprints ->
            relayIdsFor(messages, activities, contacts, presences, fingerprints)
        }.distinctUntilChanged()
        combine(
            model.networkChannelRepository.observeHeardContactIds(networkId),
            model.contactRepository.observeAll(),
            relayIdsFlow,
            minuteTicks(),
        ) { heardIds, contacts, relayIds, tick -> channelPositionNodes(heardIds, contacts, relayIds, tick) }
    }
    emitAll(flow)
}
