package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Maps the channel slot to (node id, live, slot index), or null when there is no assignment. */
internal fun Flow<ChatViewModel.ChannelSlot?>.currentSlot(): Flow<Triple<String, Boolean, Int>?> =
    map { it?.assignment?.let { s -> Triple(s.nodeId, s.isLive, s.slotIndex) } }
