/*
 * Turns a nullable network id into a stream of neighbor links by combining stored neighbor edges
 * with the contact-to-network and contact maps, converting each edge's contact ids to hex ids and
 * keeping its SNR.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class NetworkMapLinksFlatMap(private val model: NetworkMapViewModel) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        netId: String?,
    ) {
        collector.emitAll(
            if (netId ==
                null
            ) {
                // Without a network id there are no edges, so a single empty list is emitted.
                flowOf(
                    emptyList()
                )
            } else {
                // A change in any of the three sources rebuilds the whole list, one link per edge
                // in edge order; nothing is emitted until all three sources have emitted.
                combine(
                    model.contactRepository.observeNeighborEdges(netId),
                    model.netsByContact,
                    model.contacts,
                ) { edges, byContact, contactMap ->
                    edges.map { e ->
                        NeighborLink(
                            fromHex = contactToHex(
                                netId,
                                e.fromContactId,
                                byContact,
                                contactMap
                            ),
                            toHex = contactToHex(netId, e.toContactId, byContact, contactMap),
                            snr = e.snr,
                        )
                    }
                }
            },
        )
    }
}
