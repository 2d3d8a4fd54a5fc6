/*
 * Pings relay contacts over Meshtastic and marks each one reached when its delivery ack comes
 * back. Each send is recorded in sent as packet id to contact key, and each matching ack is traced
 * back through sent into pings, which the model then republishes.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.protocol.meshtastic.MeshtasticProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.transformWhile

internal suspend fun pingRecentRelaysBody(
    proto: MeshtasticProtocol,
    scope: CoroutineScope,
    targets: List<Contact>,
    sent: MutableMap<Long, String>,
    pings: LinkedHashMap<String, NetworkTestViewModel.RelayPing>,
    model: NetworkTestViewModel,
    repeats: List<NetworkTestViewModel.NetworkTestRepeat>,
) {
    proto.events
        .onSubscription {
            // Pings go out only once the event stream is subscribed, so no ack can be missed.
            val myId = proto.myNodeId.value ?: return@onSubscription
            for (target in targets) {
                // Keys that do not parse as a hexadecimal Long get no packet, so their entries never
                // become reached.
                val nodeNum = target.publicKeyHex.toLongOrNull(16) ?: continue
                val packetId = proto.sendDirectMessage(
                    destinationNodeId = nodeNum,
                    channelIndex = 0,
                    text = "chat.ramble Reticulum",
                    wantAck = true,
                    myNodeId = myId,
                )
                // Acks carry this packet id back as requestId.
                sent[packetId] = target.publicKeyHex
            }
        }
        .filterIsInstance<ProtocolEvent.MessageAckReceived>()
        .transformWhile { ack ->
            emit(ack)
            // Keep listening while any relay has not answered yet.
            pings.values.any { it.status != NetworkTestViewModel.RelayPingStatus.REACHED }
        }
        .collect { ack ->
            val publicKeyHex = sent[ack.requestId] ?: return@collect
            // Unknown acks, or contacts missing from pings, leave state untouched.
            val ping = pings[publicKeyHex] ?: return@collect
            // The emit in transformWhile runs this before the continue check, so the last ack is
            // applied and the flow ends right after it.
            pings[publicKeyHex] = NetworkTestViewModel.RelayPing(
                rssi = ping.rssi,
                status = NetworkTestViewModel.RelayPingStatus.REACHED,
            )
            model.publishRelayPings(pings, repeats)
        }
}
