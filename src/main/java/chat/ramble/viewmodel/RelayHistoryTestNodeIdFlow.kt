/*
 * Turns a connection-slot list flow into a flow of agent node ids for one fixed network,
 * delegating each list to a RelayHistoryTestNodeIdCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Id of the first connected Meshtastic/MeshCore node on the given network, by slot index;
 * null when there is none.
 */
class RelayHistoryTestNodeIdFlow(
    private val upstream: Flow<List<ConnectionSlot>>,
    private val networkId: String
) : Flow<String?> {
    /**
     * The networkId given at construction is passed to every new collector.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(RelayHistoryTestNodeIdCollector(collector, networkId))
    }
}
