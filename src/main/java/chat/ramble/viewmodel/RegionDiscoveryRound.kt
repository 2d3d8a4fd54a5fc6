/*
 * Runs one region discovery round of at most ten seconds. A child coroutine raises the Probing
 * state's seconds count once a second while protocol events are collected. Only NetworkTestRepeat
 * events whose requestId equals tag's current value are kept, and their hashes are added to heard.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshcore.MeshCoreProtocol
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onSubscription
import chat.ramble.protocol.meshtastic.ProtocolEvent

internal suspend fun CoroutineScope.regionDiscoveryRound(
    model: ChatViewModel,
    proto: MeshCoreProtocol,
    tag: Ref.LongRef,
    heard: LinkedHashSet<String>,
) {
    val timer = launch {
        var sec = 0
        while (isActive) {
            delay(1_000); sec++
            val s = model._regionDiscoveryState.value
            // Other states are left as they are.
            if (s is ChatViewModel.RegionDiscoveryState.Probing) {
                model._regionDiscoveryState.value = s.copy(sec)
            }
        }
    }
    // After ten seconds, collection is cut off and null is returned. Because heard is a
    // LinkedHashSet, it keeps each hash once, in the order first heard.
    withTimeoutOrNull(10_000L) {
        proto.events
            .onSubscription { regionDiscoveryOnSubscription(tag, proto) }
            .filterIsInstance<ProtocolEvent.NetworkTestRepeat>()
            .filter { it.requestId == tag.element }
            .collect { ev -> if (ev is ProtocolEvent.NetworkTestRepeat) ev.relayNodeHex?.let { heard.add(it) } }
    }
    timer.cancel()
}

/** Sends the repeater discover request and keeps its tag, so only this round's answers count. */
private suspend fun regionDiscoveryOnSubscription(tag: Ref.LongRef, proto: MeshCoreProtocol) {
    tag.element = proto.sendDiscoverRepeaters()
}
