/*
 * Sends one network-test probe over the Meshtastic protocol and folds each successful relay
 * response into the view model's state. The probe ID goes into a shared Ref.LongRef so that the
 * filter here and ProbeClearer read the same value. Responses for other request IDs are dropped,
 * and the first nonzero error code ends collection. Each accepted response is appended to the
 * shared repeats list, then published as a copy.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshtastic.MeshtasticProtocol
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import chat.ramble.viewmodel.NetworkTestViewModel.NetworkTestRepeat
import chat.ramble.viewmodel.NetworkTestViewModel.NetworkTestState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.transformWhile

/**
 * Collects [ProtocolEvent.NetworkTestRepeat] responses from Meshtastic and builds
 * a [NetworkTestState.Running] snapshot. The probe is sent from `onSubscription`,
 * i.e. once the collector is subscribed to the event flow.
 */
internal class MeshtasticProbeCollector(
    private val proto: MeshtasticProtocol,
    private val probeId: Ref.LongRef,
    private val repeats: MutableList<NetworkTestRepeat>,
    private val viewModel: NetworkTestViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Sending from onSubscription rather than before collecting means a response cannot be
        // emitted before this subscriber exists to receive it.
        proto.events
            .onSubscription { probeId.element = proto.sendNetworkTest(0) }
            .filterIsInstance<ProtocolEvent.NetworkTestRepeat>()
            .filter { it.requestId == probeId.element }
            .transformWhile { event ->
                if (event.errorCode == 0) {
                    emit(event)
                    true // continue collecting
                } else {
                    false // error — stop collecting
                }
            }
            .collect { event ->
                repeats.add(
                    NetworkTestRepeat(
                        relayNodeHex = event.relayNodeHex,
                        snr = event.snr,
                        rssi = event.rssi,
                        hops = event.hops,
                        heardAtMs = currentTimeMs(),
                    ),
                )
                val prev: NetworkTestState = viewModel._state.value
                // Keeps the timer's current value when a test is already running, so a Running
                // state at 12 seconds stays at 12, while any other state starts from 0.
                val elapsed: Int = (prev as? NetworkTestState.Running)?.elapsedSeconds ?: 0
                // toList publishes a copy, so later additions to the shared list do not change a
                // state value that has already been emitted.
                viewModel._state.value =
                    NetworkTestState.Running(
                        elapsedSeconds = elapsed,
                        repeats = repeats.toList(),
                    )
            }
    }
}
