/*
 * Gathers repeater replies to one MeshCore discovery into a map that the caller owns, and
 * republishes every entry as a running state after each matching reply. Because the caller holds
 * both the map and the tag, the results outlive the timeout.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshcore.MeshCoreProtocol
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives a MeshCore network test: once the event flow is subscribed, a repeater
 * discovery is sent and its returned tag is stored in [tag]. For up to 10 seconds,
 * `NetworkTestRepeat` events carrying that tag as their requestId are collected into
 * [byKey], keyed by relay node, and published as a running state. The ticker started
 * for the test is cancelled when collection ends.
 */
internal suspend fun NetworkTestViewModel.runMeshCoreTest(
    scope: CoroutineScope,
    proto: MeshCoreProtocol,
    tag: Ref.LongRef,
    byKey: LinkedHashMap<String, NetworkTestViewModel.NetworkTestRepeat>,
) {
    val ticker = scope.launchTicker()
    withTimeoutOrNull(10_000L) {
        // Sending the discovery inside onSubscription means it goes out only once the collector is
        // listening, so even an immediate reply is caught.
        proto.events
            .onSubscription { tag.element = proto.sendDiscoverRepeaters() }
            .filterIsInstance<ProtocolEvent.NetworkTestRepeat>()
            .filter { it.requestId == tag.element }
            .collect { hop ->
                val key = hop.relayNodeHex ?: return@collect
                // Keep the strongest sighting per repeater; on equal SNR the
                // first-seen entry stays.
                val existing = byKey[key]
                // A missing SNR counts as negative infinity, so an SNR of -5 replaces a stored
                // null, but a null never replaces a stored entry.
                val incoming = hop.snr ?: Float.NEGATIVE_INFINITY
                val existingVal = existing?.snr ?: Float.NEGATIVE_INFINITY
                if (existing == null || incoming > existingVal) {
                    byKey[key] = NetworkTestViewModel.NetworkTestRepeat(hop.relayNodeHex, hop.snr, hop.rssi, hop.hops, currentTimeMs(), hop.remoteSnr)
                }
                // The elapsed count from the ticker's running state is kept; otherwise it starts
                // at 0.
                val running = _state.value as? NetworkTestViewModel.NetworkTestState.Running
                _state.value = NetworkTestViewModel.NetworkTestState.Running(
                    running?.elapsedSeconds ?: 0,
                    byKey.values.toList(),
                )
            }
    }
    // This runs after the 10-second limit too, because withTimeoutOrNull returns null instead of
    // throwing.
    ticker.cancel()
}
