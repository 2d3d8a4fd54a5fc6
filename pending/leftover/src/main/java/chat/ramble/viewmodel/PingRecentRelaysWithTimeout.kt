/*
 * Runs the relay ping in the caller's scope and gives up after 30 seconds, yielding null on
 * timeout and Unit once every relay is reached.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.protocol.meshtastic.MeshtasticProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.pingRecentRelaysWithTimeout(
    proto: MeshtasticProtocol,
    targets: List<Contact>,
    sent: MutableMap<Long, String>,
    pings: LinkedHashMap<String, NetworkTestViewModel.RelayPing>,
    model: NetworkTestViewModel,
    repeats: List<NetworkTestViewModel.NetworkTestRepeat>,
) = withTimeoutOrNull(30_000L) {
    pingRecentRelaysBody(proto, this@pingRecentRelaysWithTimeout, targets, sent, pings, model, repeats)
}
