/*
 * Maps a stored hint value to a stream of optional hint strings and forwards that stream to the
 * collector.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/**
 * Emits the short-name hint: nothing once the hint is "done", the message carried by a
 * "msg:" value, and otherwise the hint derived from the active node slot.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
internal suspend fun ChatViewModel.emitShortNameHint(
    collector: kotlinx.coroutines.flow.FlowCollector<String?>,
    value: String?,
) {
    // In the fallback, which a null value also reaches, distinctUntilChanged skips repeated slots
    // and transformLatest cancels the previous message stream when a new slot arrives.
    val flow =
        when {
            value == "done" -> kotlinx.coroutines.flow.flowOf(null)
            // For example, "msg:Pick a name" emits "Pick a name" once.
            value?.startsWith("msg:") == true ->
                kotlinx.coroutines.flow.flowOf(value.removePrefix("msg:"))
            else ->
                nodeSlotInfo
                    .shortNameHintSlots()
                    .distinctUntilChanged()
                    .transformLatest { emitAll(it.shortNameHintMessageTransform()) }
        }
    collector.emitAll(flow)
}

/** What the hint is decided on: the node id, short name and protocol, and the own short and long names. */
internal fun kotlinx.coroutines.flow.Flow<ChatViewModel.NodeSlotInfo>.shortNameHintSlots():
    kotlinx.coroutines.flow.Flow<Pair<Triple<String?, String, chat.ramble.domain.model.NodeProtocol?>, Pair<String?, String?>>> =
    map { Triple(it.nodeId, it.shortName, it.protocol) to (it.shortName to it.longName) }
