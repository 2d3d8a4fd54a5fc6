/*
 * Maps each channel slot emission to its APRS send tag, or null when there is no slot.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<ChatViewModel.ChannelSlot?>.mapAprsSendTag(): Flow<String?> =
    map { slotAprsSendTag(it) }
