/*
 * Builds a cold flow that looks up the current node's APRS transmit station again each time a
 * source flow emits.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Node
import chat.ramble.protocol.aprs.AprsTxStation

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emission of [sourceFlow] to the current node's
 * `AprsTxStation`.
 */
class AprsTxStationFlow(
    private val sourceFlow: Flow<Map<*, *>>,
    private val nodeManager: NodeManager,
    private val currentNode: Ref.ObjectRef<Node>,
) : Flow<AprsTxStation?> {
    /**
     * Nothing is cached: each collector runs its own collection of sourceFlow. Repeated upstream
     * values repeat the lookup.
     */
    override suspend fun collect(collector: FlowCollector<AprsTxStation?>) =
        sourceFlow.collect(AprsTxStationCollector<Any?>(collector, nodeManager, currentNode))
}
