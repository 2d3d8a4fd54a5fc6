/*
 * Selects the hint flow for one conversation and forwards all of its values to the collector.
 * Unusable selections get a single null. Otherwise each change to the destination's dismissal key
 * or to the message list reruns the decision, repeats of the same decision are dropped, each new
 * one is persisted, and the result is mapped to hint state. Under flatMapLatest a new selection
 * cancels the previous flow.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.AppStateKeys

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach

/**
 * Body of the `flatMapLatest` behind the short-name hint. For a Meshtastic conversation with a
 * known destination and a non-empty short name, it combines the stored dismissal state with the
 * message list, records each distinct decision and emits the mapped hint state; otherwise it
 * emits `null`.
 */
suspend fun ChatViewModel.emitShortNameHints(
    collector: FlowCollector<ShortNameHintState?>,
    shownFor: Pair<Triple<String?, String, NodeProtocol?>, Pair<String?, String?>>,
) {
        val (contactState, selfIdentity) = shownFor
        val (dest, shortI, proto) = contactState
        val flow: Flow<ShortNameHintState?> =
            if (dest == null || proto != NodeProtocol.MESHTASTIC || shortI.isEmpty()) {
                flowOf(null)
            } else {
                // Lowercased once here so every decision matches mentions against the same form of
                // the short name.
                val myShort = shortI.lowercase()
                // Created per call, so each new selection starts with a null cursor and its first
                // run scans the whole message list.
                val cursor = Ref.ObjectRef<String?>()
                // Recomputes on a dismissal change or a message change; the shared cursor
                // limits each run to messages not yet checked.
                combine(
                    appStateRepository.observe(AppStateKeys.shortNameForwarding(dest)),
                    messages,
                ) { dismissed, msgs ->
                    shortNameHintDecision(dismissed, msgs, cursor, myShort, selfIdentity)
                }
                    .distinctUntilChanged()
                    .onEach { recordShortNameHint(it) }
                    .mapShortNameHintState()
            }
        collector.emitAll(flow)
}
