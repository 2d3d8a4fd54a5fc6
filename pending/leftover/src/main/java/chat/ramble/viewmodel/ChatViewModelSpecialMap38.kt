package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Whether the channel is currently in position mode. */
val ChatViewModel.isPositionModeActive: Flow<Boolean>
    get() = meshRepository.channelMode.map { it == ChannelMode.POSITION }
