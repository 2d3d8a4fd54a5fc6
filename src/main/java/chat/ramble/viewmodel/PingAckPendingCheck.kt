/*
 * Emits one ping ack to the collector before scanning the shared pings map for PENDING entries, so
 * a collector that updates the map has done so before the check runs; an empty map gives false.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.flow.FlowCollector

/** Emits the ack, then returns whether any ping is still pending, so collection stops
 *  once there is nothing left to wait for. */
internal class PingAckPendingCheck(
    private val pings: MutableMap<String, NetworkTestViewModel.RelayPing>,
) {
    suspend operator fun invoke(
        collector: FlowCollector<ProtocolEvent.PingAck>,
        ack: ProtocolEvent.PingAck,
    ): Boolean {
        collector.emit(ack)
        return pings.values.any { it.status == NetworkTestViewModel.RelayPingStatus.PENDING }
    }
}
