package chat.ramble.viewmodel

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlin.collections.emptyList

/**
 * Returns a [Flow] of all messages for [selectedChannelId].
 * Emits an empty list while no channel is selected.
 */
@OptIn(ExperimentalCoroutinesApi::class)
val ChatViewModel.messageFlowForChannel: Flow<List<Message>>
    get() = selectedChannelId.flatMapLatest { id ->
        if (id == null) flowOf(emptyList())
        else messageRepository.observeForChannel(id)
    }
