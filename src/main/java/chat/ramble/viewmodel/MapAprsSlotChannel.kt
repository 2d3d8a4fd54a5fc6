package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Emits true while the slot holds an APRS channel assigned to slot index 1 or 2.
 */
internal fun Flow<ChatViewModel.ChannelSlot?>.mapAprsSlotChannel(): Flow<Boolean> =
    map { isAprsSlotChannel(it) }
