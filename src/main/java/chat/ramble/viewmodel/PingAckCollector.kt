/*
 * Turns each ping ack into a new status for one relay ping in the shared map, then republishes
 * every ping through the view model.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.flow.FlowCollector

/** Applies each incoming ping ack to the matching relay ping and publishes the result. */
internal class PingAckCollector(
    private val sent: Map<Long, String>,
    private val pings: MutableMap<String, NetworkTestViewModel.RelayPing>,
    private val viewModel: NetworkTestViewModel,
    private val repeats: List<NetworkTestViewModel.NetworkTestRepeat>,
) : FlowCollector<ProtocolEvent.PingAck> {
    override suspend fun emit(value: ProtocolEvent.PingAck) {
        val ack = value
        // Match by the request id recorded at send time; otherwise fall back to the ack's
        // contact if that ping is still pending.
        val recipientId = sent[ack.requestId] ?: (ack.toContactId.takeIf { pings[it]?.status == NetworkTestViewModel.RelayPingStatus.PENDING })
            ?: return
        // An ack that matches no entry returns before publishing, so the view is refreshed only
        // when a ping changes.
        val p = pings[recipientId] ?: return
        // Cases are tried in order: a nonzero error code gives NO_REPLY, then fromSelf gives
        // RELAYED; otherwise missing or zero hops gives REPLIED, any other hops value gives
        // REPLIED_VIA_RELAY, and round trip, SNR and RSSI are kept.
        pings[recipientId] = when {
            ack.errorCode != 0 -> p.copy(status = NetworkTestViewModel.RelayPingStatus.NO_REPLY)
            ack.fromSelf -> p.copy(status = NetworkTestViewModel.RelayPingStatus.RELAYED)
            else -> p.copy(
                status = if ((ack.hops ?: 0) == 0) NetworkTestViewModel.RelayPingStatus.REPLIED else NetworkTestViewModel.RelayPingStatus.REPLIED_VIA_RELAY,
                roundTripMs = ack.roundTripMs, snr = ack.snr, rssi = ack.rssi,
            )
        }
        viewModel.pingRecentRelaysPublish(repeats, pings)
    }
}
