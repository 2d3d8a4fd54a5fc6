/*
 * Sends one ping per target from a single coroutine launched in the given scope, waiting 1.5 s
 * between sends, and stores each returned packet id against the contact id in the shared sent map
 * so later acks can be matched. A failed send instead marks that contact NO_REPLY in the shared
 * pings map and republishes the results through the view model.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.protocol.meshtastic.MeshtasticProtocol
import chat.ramble.protocol.meshtastic.ProtocolEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Launches the pings to [targets] one after another, 1.5 s apart, recording each packet id
 *  in [sent] and marking a target as NO_REPLY when sending fails. */
internal class PingRecentRelaysLauncher(
    private val scope: CoroutineScope,
    private val targets: List<Contact>,
    private val sent: MutableMap<Long, String>,
    private val protocol: MeshtasticProtocol,
    private val pings: MutableMap<String, NetworkTestViewModel.RelayPing>,
    private val viewModel: NetworkTestViewModel,
    private val repeats: List<NetworkTestViewModel.NetworkTestRepeat>,
) {
    operator fun invoke(collector: FlowCollector<ProtocolEvent>) {
        scope.launch {
            targets.forEachIndexed { index, contact ->
                if (index > 0) delay(1500)
                // Strips the leading "!" and parses the rest as base 16, so "!00ab" gives 171.
                val contactUserId = contact.hexUserId.removePrefix("!").toLong(16)
                try {
                    val packetId = protocol.sendPing(
                        toContactId = contact.id,
                        destination = contactUserId,
                        channelIndex = 0,
                        wantResponse = false,
                    )
                    sent[packetId] = contact.id
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancelling the scope stops the loop instead
                    // of being recorded as a failed ping.
                    throw e
                } catch (_: Exception) {
                    // getValue throws if the contact has no entry, so pings must already hold
                    // every target before this runs.
                    pings[contact.id] = pings.getValue(contact.id).copy(
                        status = NetworkTestViewModel.RelayPingStatus.NO_REPLY,
                    )
                    viewModel.pingRecentRelaysPublish(repeats, pings)
                }
            }
        }
    }
}
