/*
 * Turns a stream of maps into transmit-station emissions. Every incoming map triggers one
 * NodeManager lookup for the node held in the shared ref, whatever its contents. The result, which
 * may be null, is passed downstream.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Node
import chat.ramble.protocol.aprs.AprsTxStation

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

class AprsTxStationCollector<T>(
    private val collector: FlowCollector<AprsTxStation?>,
    private val nodeManager: NodeManager,
    private val currentNode: Ref.ObjectRef<Node>,
) : FlowCollector<Map<*, *>> {
    // The upstream value only triggers a refresh; the station is looked up anew.
    override suspend fun emit(
        value: Map<*, *>,
    ) = collector.emit(
        nodeManager.aprsTxStationFor(currentNode.element.id),
    )
}
