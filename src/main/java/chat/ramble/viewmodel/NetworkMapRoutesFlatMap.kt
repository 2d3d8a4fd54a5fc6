/*
 * Produces the resolved route list for a (network id, self id) context, or one empty list when the
 * context is null, by combining recent inbound path observations, the contact maps, and the
 * connected node paired with the phone position, then passing them to resolveRoutes.
 */
package chat.ramble.viewmodel

import chat.ramble.persistence.debounceAfterFirst
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class NetworkMapRoutesFlatMap(private val model: NetworkMapViewModel) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(collector: FlowCollector<List<NetworkMapPath>>, ctx: Pair<String, String>?) {
        collector.emitAll(
            if (ctx == null) {
                flowOf(
                    emptyList()
                )
            } else {
                val (netId, selfId) = ctx
                // The lower time bound is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms before now,
                // read once when this branch runs, so the window does not move during collection;
                // 5000 is passed through as is.
                combine(
                    model.pathObservationRepository
                        .observeInboundForNetwork(
                            netId,
                            currentTimeMs() - 30L * 24L * 60L * 60L * 1000L,
                            5000,
                        )
                        .debounceAfterFirst(500L),
                    model.contacts,
                    model.netsByContact,
                    // The connected node on this network, paired with the phone position.
                    RouteProtocolFlow(model.nodeManager.slots, netId)
                        .distinctUntilChanged()
                        .combine(model.phonePosition) { connected, position ->
                            Triple(connected?.first, connected?.second, position)
                        },
                ) { events, contactMap, byContact, (connectedHex, connectedProtocol, position) ->
                    // connectedHex and connectedProtocol are null when no slot is connected on
                    // this network; distinctUntilChanged upstream stops slot updates that leave
                    // that pair unchanged from re-running this.
                    networkMapPaths(
                        selfId,
                        netId,
                        events,
                        contactMap,
                        byContact,
                        Pair(connectedProtocol?.let { p -> connectedHex?.let { it to p } }, position),
                    )
                }
            },
        )
    }
}
